/*
 * Scores records with a model: one JSON object, a JSON array of objects, or a delimited file whose
 * first line is a header.
 */
package com.bigdata.bdtm;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bigdata.bdtm.exceptions.ModelPredictException;

public interface IModelPredict {
	public JSONObject predictOne(JSONObject data) throws ModelPredictException;

	public JSONArray predictMore(JSONArray data) throws ModelPredictException;

	public JSONArray predictFile(String filePath,String colSplit) throws ModelPredictException;
	
}
