/*
 * Tests the predictor returned by ModelPredictFactroy, looked up by class name or Class, on single
 * records, JSON arrays, CSV files, the demo main and error cases. Expected YES probabilities come
 * from yes(), which scores the same model class directly, so each assertion compares the
 * predictor's string against String.valueOf of the raw score.
 */
package com.bigdata.bdtm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bigdata.bdtm.exceptions.ModelPredictException;

import hex.genmodel.GenModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

public class ModelPredictFactroyTest {
	/**
	 * Class name in the default package, loaded with Class.forName both here and by the factory.
	 */
	private static final String MODEL = "model_deeplearning618_1448923";

	/** 模型自己算出的 YES 概率；Origin 按域 {LAX, ORD, SAN, SFO} 的下标 */
	private static String yes(double depTime, double distance, double origin) throws Exception {
		GenModel m = (GenModel) Class.forName(MODEL).newInstance();
		return String.valueOf(m.score0(new double[] {depTime, distance, origin}, new double[3])[2]);
	}

	/**
	 * Dest is not a model column, and the expected scores use only the other three values, so it
	 * has no effect on the result.
	 */
	private static JSONObject record(String depTime, Object distance, String origin) {
		JSONObject r = new JSONObject();
		r.put("DepTime", depTime);
		r.put("Distance", distance);
		r.put("Origin", origin);
		r.put("Dest", "SFO");
		return r;
	}

	@Test
	public void predictOneByClassName() throws Exception {
		JSONObject result = ModelPredictFactroy.getModelPredict(MODEL).predictOne(record("1931", "1745", "ORD"));
		// The three keys are predict, NO and YES.
		assertEquals(3, result.size());
		// Worked example: -1.6 + 0.0011*1931 - 0.0004*1745 + 0.8 (ORD) = 0.6261, whose logistic is
		// above 0.5, so the label is YES.
		assertEquals("YES", result.getString("predict"));
		assertEquals(yes(1931, 1745, 1), result.getString("YES"));
		assertEquals(1.0, result.getDoubleValue("NO") + result.getDoubleValue("YES"), 1e-12);
	}

	@Test
	public void predictMoreByClassKeepsFailedRecordsInPlace() throws Exception {
		IModelPredict mp = ModelPredictFactroy.getModelPredict(Class.forName(MODEL));
		JSONArray data = new JSONArray();
		data.add(record("741", "447", "SAN"));
		data.add(record("741", 447, "SAN")); // 非文本的值无法预测，记日志，占一个空结果
		data.add(record("NA", "447", "DEN")); // 缺失值和未知类别都当作 NA
		JSONArray result = mp.predictMore(data);
		assertEquals(3, result.size());
		// 741, 447, SAN gives -1.6 + 0.8151 - 0.1788 - 0.4 = -1.3637, below zero, hence NO.
		assertEquals("NO", result.getJSONObject(0).getString("predict"));
		assertEquals(yes(741, 447, 2), result.getJSONObject(0).getString("YES"));
		// The failed record leaves an empty object, so each result keeps the index of its input.
		assertEquals(0, result.getJSONObject(1).size());
		assertEquals(yes(Double.NaN, 447, Double.NaN), result.getJSONObject(2).getString("YES"));
	}

	@Test
	public void predictFileGivesOneResultPerRow() throws Exception {
		// The path is relative to the working directory, and the expected count is eight rows.
		JSONArray result = ModelPredictFactroy.getModelPredict(MODEL).predictFile("data/airline1000.csv", ",");
		assertEquals(8, result.size());
		assertEquals(yes(741, 447, 2), result.getJSONObject(0).getString("YES"));
		// Row index 3 is DepTime 1624, Distance 1846, Origin ORD.
		assertEquals(yes(1624, 1846, 1), result.getJSONObject(3).getString("YES"));
		// 字段不足的行缺的列当作 NA，空行跳过
		File f = File.createTempFile("short", ".csv");
		f.deleteOnExit();
		// Header, a row missing Origin, a blank line, then a full row: only two results come back.
		Files.write(f.toPath(), "DepTime,Distance,Origin\n741,447\n\n1931,1745,ORD\n".getBytes("UTF-8"));
		result = ModelPredictFactroy.getModelPredict(MODEL).predictFile(f.getPath(), ",");
		assertEquals(2, result.size());
		assertEquals(yes(741, 447, Double.NaN), result.getJSONObject(0).getString("YES"));
		assertEquals(yes(1931, 1745, 1), result.getJSONObject(1).getString("YES"));
	}

	@Test
	public void demoPrintsRecordAndFileResults() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// stdout is captured so the demo's printed JSON can be parsed; the finally block restores
		// it even if main throws.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			ModelPredictImp.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// Only the second and third printed lines are checked: one record result, then an array of
		// eight.
		String[] lines = buf.toString("UTF-8").trim().split("\n");
		assertEquals(yes(741, 447, 2), JSONObject.parseObject(lines[1]).getString("YES"));
		assertEquals(8, JSONArray.parseArray(lines[2]).size());
	}

	@Test
	public void errorPaths() throws Exception {
		try {
			// An unknown class name must fail with a message starting with the fixed prefix.
			ModelPredictFactroy.getModelPredict("no.such.Model");
			fail();
		} catch (ModelPredictException e) {
			assertTrue(e.getMessage().startsWith("错误的模型类！"));
		}
		JSONArray data = new JSONArray();
		// With a single unpredictable record every record fails, so predictMore throws instead of
		// returning one empty result as it does when others succeed.
		data.add(record("741", 447, "SAN"));
		try {
			ModelPredictFactroy.getModelPredict(MODEL).predictMore(data);
			fail();
		} catch (ModelPredictException e) {
			assertEquals("全部预测出错了！！！", e.getMessage());
		}
	}

	@Test
	public void regressionColumnsPairWithValues() throws Exception {
		JSONObject x = new JSONObject();
		x.put("x", "3");
		JSONObject result = ModelPredictFactroy.getModelPredict(RegressionModel.class).predictOne(x);
		assertEquals(1, result.size());
		// x = 3 gives 2*3 + 1 = 7, printed with five decimals; a regression result holds only the
		// predict key.
		assertEquals("7.00000", result.getString("predict"));
	}
}
