/*
 * Minimal regression GenModel used to check that column names are paired with input values.
 */
package com.bigdata.bdtm;

import hex.ModelCategory;
import hex.genmodel.GenModel;

/** 仅供测试的回归模型：predict = 2 * x + 1 */
public class RegressionModel extends GenModel {
	public RegressionModel() {
		// One column x; its null domain marks it numeric, and no response column is given.
		super(new String[] {"x"}, new String[][] {null});
	}

	public ModelCategory getModelCategory() {
		return ModelCategory.Regression;
	}

	public String getUUID() {
		return "test-regression";
	}

	public double[] score0(double[] row, double[] preds) {
		preds[0] = 2 * row[0] + 1;
		return preds;
	}
}
