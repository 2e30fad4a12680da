/*
 * Scores rows with an H2O EasyPredictModelWrapper and returns string results keyed by output
 * column names. Input from a JSON object or a delimited file is first turned into RowData.
 * predictPerRow then calls the predict method that matches the model category stored at
 * construction. predictColNames supplies names in the same order as those values, so the two must
 * stay aligned for each category. The batch methods keep one result per input position and fail
 * only when no row succeeds.
 */
package com.bigdata.bdtm;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bigdata.bdtm.exceptions.ModelPredictException;

import hex.ModelCategory;
import hex.genmodel.easy.EasyPredictModelWrapper;
import hex.genmodel.easy.RowData;
import hex.genmodel.easy.exception.PredictException;
import hex.genmodel.easy.prediction.BinomialModelPrediction;
import hex.genmodel.easy.prediction.ClusteringModelPrediction;
import hex.genmodel.easy.prediction.DimReductionModelPrediction;
import hex.genmodel.easy.prediction.MultinomialModelPrediction;
import hex.genmodel.easy.prediction.RegressionModelPrediction;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelPredictImp implements IModelPredict {
	private static Logger log = LoggerFactory.getLogger(ModelPredictImp.class);
	private EasyPredictModelWrapper model;
	/**
	 * Both predictColNames and predictPerRow switch on this, so a category handled in one switch
	 * needs the matching case in the other.
	 */
	private ModelCategory category;

	public ModelPredictImp(EasyPredictModelWrapper model) {
		this.model = model;
		this.category = model.getModelCategory();
	}

	/**
	 * Keys come from the model's own column names, not from the input: extra keys in features are
	 * ignored, and absent or null ones become an empty string.
	 */
	private RowData parseRowData(JSONObject features) {
		RowData rowdata = new RowData();
		String[] heads = model.m.getNames();
		for (String head : heads) {
			Object value = features.get(head);
			if (value == null) {
				value = "";
			}
			rowdata.put(head, value);
		}
		return rowdata;
	}

	/**
	 * The first line is the header. splitStr goes to String.split, so it is a regular expression;
	 * "|" must be passed as "\\|". Limit -1 keeps trailing empty fields, so "a,b," gives three
	 * fields. Fields past the header's count are dropped; missing ones are put as an empty string.
	 * Blank lines are skipped, and an empty file gives no rows. On IOException the rows read so far
	 * are returned.
	 */
	private List<RowData> parseRowData(String filePath, String splitStr) {
		FileReader reader = null;
		BufferedReader br = null;
		List<RowData> rowDatas = new ArrayList<RowData>();
		try {
			reader = new FileReader(filePath);// 读取源数据
			br = new BufferedReader(reader);
			String headLine = br.readLine();
			String[] heads = headLine == null ? new String[0] : headLine.split(splitStr, -1); // 读取头信息
			String line = null;
			while ((line = br.readLine()) != null) {
				if (line.isEmpty()) {
					continue;
				}
				String[] data = line.split(splitStr, -1);
				RowData rowData = new RowData();
				for (int i = 0; i < heads.length; i++) {
					// Values stay strings. The wrapper parses numeric columns itself, and under
					// the factory's config an unparseable value becomes NA.
					rowData.put(heads[i], i < data.length ? data[i] : "");
				}
				rowDatas.add(rowData);
			}
			br.close();
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rowDatas;
	}

	/**
	 * Names are listed in the order predictPerRow emits its values, because callers pair the two
	 * by index. Example: a Binomial model whose response domain is NO, YES gives predict, NO, YES.
	 */
	private ArrayList<String> predictColNames() throws ModelPredictException {
		ArrayList<String> preColName = new ArrayList<String>();
		switch (category) {

		case AutoEncoder:
			String[] heads = model.getHeader().split(",");
			for (String head : heads) {
				preColName.add(head);
			}
			break;

		case Binomial:
			preColName.add("predict");
			String[] responseDV = model.getResponseDomainValues();
			for (String Value : responseDV) {
				preColName.add(Value);
			}
			break;

		case Multinomial:
			preColName.add("predict");
			String[] responseDV2 = model.getResponseDomainValues();
			for (String Value : responseDV2) {
				preColName.add(Value);
			}
			break;

		case Clustering:

			preColName.add("clustring");
			break;

		case Regression:

			preColName.add("predict");
			break;

		case DimReduction:
			// There is one column per reduced dimension: a size of 3 gives dim_1, dim_2, dim_3.
			int dimRedu_k = model.m.getPredsSize(ModelCategory.DimReduction);
			for (int i = 0; i < dimRedu_k; i++) {
				preColName.add("dim_" + (i + 1));
			}
			break;

		default:
			throw new ModelPredictException("未知的模型类别： " + category);
		}
		return preColName;
	}

	/**
	 * Five decimals with at least one integer digit and no grouping: 0.123456 gives "0.12346" and
	 * 3 gives "3.00000". NaN gives "NA".
	 */
	private String double2String(double d) {
		if (Double.isNaN(d)) {
			return "NA";
		} else {
			DecimalFormat df = new DecimalFormat("######0.00000");
			return df.format(d);
		}
	}

	/**
	 * Returns the prediction as strings in predictColNames order. A PredictException from the
	 * wrapper is rethrown as ModelPredictException, with the original kept as its cause.
	 */
	private List<String> predictPerRow(RowData rowdata) throws ModelPredictException {
		List<String> preCol = new ArrayList<String>();
		try {
			switch (category) {

			case AutoEncoder:
				break;

			case Binomial:
				BinomialModelPrediction prdBinomial = model.predictBinomial(rowdata);
				preCol.add(prdBinomial.label);
				for (double pro : prdBinomial.classProbabilities) {
					// Binomial probabilities use String.valueOf, so 0.25 gives "0.25" rather than
					// the five-decimal "0.25000" that double2String would give.
					preCol.add(String.valueOf(pro));
				}
				break;

			case Multinomial:
				MultinomialModelPrediction prdMultinomial = model.predictMultinomial(rowdata);
				preCol.add(prdMultinomial.label);
				for (double pro : prdMultinomial.classProbabilities) {
					preCol.add(double2String(pro));
				}
				break;

			case Clustering:
				ClusteringModelPrediction predictClustering = model.predictClustering(rowdata);
				// The cluster index is an int widened to double, so cluster 2 is written as
				// "2.00000".
				preCol.add(double2String(predictClustering.cluster));
				break;

			case Regression:
				RegressionModelPrediction predictRegression = model.predictRegression(rowdata);
				preCol.add(double2String(predictRegression.value));
				break;

			case DimReduction:
				DimReductionModelPrediction predictDimReduction = model.predictDimReduction(rowdata);
				for (double dimValue : predictDimReduction.dimensions) {
					preCol.add(double2String(dimValue));
				}
				break;

			default:
				throw new ModelPredictException("未知的模型类别： " + category);
			}
		} catch (PredictException e) {
			throw new ModelPredictException("预测出错了： " + e.getMessage(), e);
		}
		return preCol;
	}

	/**
	 * Throws when the name and value counts differ instead of returning a partial object. Example:
	 * Binomial with domain NO, YES pairs predict with the label, then NO and YES with the two
	 * class probabilities.
	 */
	@Override
	public JSONObject predictOne(JSONObject data) throws ModelPredictException {
		RowData rowdata = parseRowData(data);
		JSONObject result = new JSONObject();
		ArrayList<String> prdColNm = predictColNames();
		List<String> predictPerRow = predictPerRow(rowdata);
		if (prdColNm.size() == predictPerRow.size()) {
			for (int i = 0; i < prdColNm.size(); i++) {
				result.put(prdColNm.get(i), predictPerRow.get(i));
			}
			return result;
		} else {
			log.error("预测结果与预测列数数不一致.");
			throw new ModelPredictException("预测结果与预测列数数不一致.");
		}
	}

	/**
	 * An element that fails to score is logged and leaves an empty JSONObject at its index, so
	 * output positions match input positions. The call throws only when no element succeeds, which
	 * includes an empty input array.
	 */
	@Override
	public JSONArray predictMore(JSONArray datas) throws ModelPredictException {
		JSONArray arr = new JSONArray();
		int len = datas.size();
		int s = 0;
		for (int i = 0; i < len; i++) {
			try {
				JSONObject result = predictOne(datas.getJSONObject(i));
				arr.add(result);
				s++;
			} catch (ModelPredictException e) {
				log.error(e.getMessage());
				arr.add(new JSONObject()); // 出错的记录占一个空结果，结果与输入按位置对应
			}
		}
		if (s == 0) {
			log.error("全部预测出错了！！！");
			throw new ModelPredictException("全部预测出错了！！！");
		} else {
			return arr;
		}
	}

	/**
	 * Column names are built once for all rows. Unlike predictOne, this method does not compare
	 * name and value counts; pairing runs over the values produced. Failed rows leave an empty
	 * object in place, and a file with no data rows, or one where every row fails, throws.
	 */
	@Override
	public JSONArray predictFile(String filePath, String splitStr) throws ModelPredictException {
		List<RowData> rowdatas = parseRowData(filePath, splitStr);
		JSONArray arr = new JSONArray();
		ArrayList<String> prdColNm = predictColNames();
		int len = rowdatas.size();
		int s = 0;
		for (int i = 0; i < len; i++) {
			try {
				List<String> predictPerRow = predictPerRow(rowdatas.get(i));
				JSONObject result = new JSONObject();
				for (int j = 0; j < predictPerRow.size(); j++) {
					result.put(prdColNm.get(j), predictPerRow.get(j));
				}
				arr.add(result);
				s++;
			} catch (ModelPredictException e) {
				log.error(e.getMessage());
				arr.add(new JSONObject()); // 出错的记录占一个空结果，结果与输入按位置对应
			}
		}
		if (s == 0) {
			log.error("全部预测出错了！！！");
			throw new ModelPredictException("全部预测出错了！！！");
		} else {
			return arr;
		}
	}

	/**
	 * Demo: loads a model class by name, scores one hand-built record, then scores a
	 * comma-separated file whose relative path resolves against the working directory.
	 */
	public static void main(String[] args) throws ModelPredictException {

		String modelName = "model_deeplearning618_1448923";//输入模型类名称
		IModelPredict mp = ModelPredictFactroy.getModelPredict(modelName);
		String[] heads = "Year,Month,DayofMonth,DayOfWeek,DepTime,CRSDepTime,ArrTime,CRSArrTime,UniqueCarrier,FlightNum,TailNum,ActualElapsedTime,CRSElapsedTime,AirTime,ArrDelay,DepDelay,Origin,Dest,Distance,TaxiIn,TaxiOut,Cancelled,CancellationCode,Diverted,CarrierDelay,WeatherDelay,NASDelay,SecurityDelay,LateAircraftDelay,IsArrDelayed,IsDepDelayed".split(",");
		System.out.println(mp);
		String[] dataarr = "1987,10,14,3,741,730,912,849,PS,1451,NA,91,79,NA,23,11,SAN,SFO,447,NA,NA,0,NA,0,NA,NA,NA,NA,NA,YES,YES".split(",");
		String filePath="data/airline1000.csv";//输入要预测的文件路径
		String splitStr=",";//输入要预测的文件列分隔符
		JSONObject preData=new JSONObject();
		// Pairs header and values by index, so the value list needs at least as many fields as the
		// header; both hold 31 here.
		for (int i = 0; i < heads.length; i++) {
			preData.put(heads[i], dataarr[i]);
		}
//		单条记录预测//要预测的数据封装成JSON对象：preData
		JSONObject predictOne = mp.predictOne(preData);
		System.out.println(predictOne);
//		csv文件预测//封装文件路径和文件列分隔符
		JSONArray predictFile = mp.predictFile(filePath,splitStr);
		System.out.println(predictFile);

	}

}
