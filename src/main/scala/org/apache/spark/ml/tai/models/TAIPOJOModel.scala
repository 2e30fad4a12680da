/*
 * Scores a DataFrame with an H2O POJO model class loaded from a jar, appending the result as one
 * struct column. The struct's type and the per-row scoring function both come from scorer, chosen
 * by the model category. transformSchema loads the model on the driver to learn that type, while
 * transform loads it again in every partition on the executors. The schema given to
 * createDataFrame must match the Rows built per partition, so both go through the same scorer.
 */
package org.apache.spark.ml.tai.models

import java.io.File
import java.net.URLClassLoader

import com.bigdata.bdtm.exceptions.ModelPredictException
import hex.ModelCategory
import hex.genmodel.GenModel
import hex.genmodel.easy.{EasyPredictModelWrapper, RowData}
import org.apache.spark.ml.Transformer
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.param.shared.HasOutputCol
import org.apache.spark.ml.tai.models.TAIModelPrediction.BinomialPrediction
import org.apache.spark.ml.util.Identifiable
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Dataset, Encoders, Row}

/**
  * 用 H2O 导出的 POJO 模型（jar 中的 GenModel 类）给每行打分，结果作为结构体列 outputCol 追加
  * 只有 jar 路径和类名传到 executor，每个分区加载一次模型
  */
class TAIPOJOModel private(override val uid: String, val modelJar: String, val modelName: String)
  extends Transformer with HasOutputCol {

  def this(modelJar: String, modelName: String) = this(Identifiable.randomUID("TAIPOJOModel"), modelJar, modelName)

  /**
   * Defaults the jar path to the class name plus ".jar", e.g. "m1" → "m1.jar".
   */
  def this(modelName: String) = this(modelName + ".jar", modelName)

  def setOutputCol(value: String): this.type = set(outputCol, value)

  override def transformSchema(schema: StructType): StructType =
    // Every call loads the jar and instantiates the model just to read the result type.
    schema.add(getOutputCol, TAIPOJOModel.scorer(TAIPOJOModel.load(modelJar, modelName))._1)

  override def transform(dataset: Dataset[_]): DataFrame = {
    val df = dataset.toDF()
    // Copying into locals keeps the partition closure from capturing the transformer itself.
    val (jar, name, columns) = (modelJar, modelName, df.columns)
    val rows = df.rdd.mapPartitions(iterator => {
      // One load per partition, not per row; the wrapper is reused for every row of that
      // partition.
      val model = TAIPOJOModel.load(jar, name)
      val score = TAIPOJOModel.scorer(model)._2
      // 模型特征按同名列以文本读取，列不存在或为 null 即 NA
      val features = model.m.getNames.map(f => (f, columns.indexOf(f))).filter(_._2 >= 0)
      iterator.map(row => {
        val data = new RowData()
        // Values are passed as strings; a null cell is left out of RowData and is scored as NA.
        for ((f, i) <- features if !row.isNullAt(i)) data.put(f, row.get(i).toString)
        // The score struct is appended as the last field, matching the field transformSchema adds
        // at the end.
        Row.fromSeq(row.toSeq :+ score(data))
      })
    })
    df.sparkSession.createDataFrame(rows, transformSchema(df.schema))
  }

  override def copy(extra: ParamMap): TAIPOJOModel = copyValues(new TAIPOJOModel(uid, modelJar, modelName), extra)
}

object TAIPOJOModel {

  /** 经 jar 的 URLClassLoader 加载模型类（父加载器为线程上下文加载器），配置同 ModelPredictFactroy */
  def load(modelJar: String, modelName: String): EasyPredictModelWrapper = {
    // URLClassLoader asks its parent first, so a class already on the classpath loads even when
    // the jar path does not exist.
    val loader = new URLClassLoader(Array(new File(modelJar).toURI.toURL), Thread.currentThread.getContextClassLoader)
    val genModel = loader.loadClass(modelName).newInstance().asInstanceOf[GenModel]
    // Unknown categorical levels and unparsable numbers become NA instead of failing the row.
    new EasyPredictModelWrapper(new EasyPredictModelWrapper.Config().setModel(genModel)
      .setConvertUnknownCategoricalLevelsToNa(true).setConvertInvalidNumbersToNa(true))
  }

  /** 按模型类别给出结果结构体的类型和每行的打分函数 */
  def scorer(model: EasyPredictModelWrapper): (StructType, RowData => Row) = model.getModelCategory match {
    // Binomial rows are (label, probability of class 0, probability of class 1).
    case ModelCategory.Binomial => (Encoders.product[BinomialPrediction].schema, data => {
      val p = model.predictBinomial(data)
      Row(p.label, p.classProbabilities(0), p.classProbabilities(1))
    })
    case ModelCategory.Multinomial =>
      // One probability field per response level, so three levels give predict, p0, p1, p2.
      val k = model.getResponseDomainValues.length
      (StructType(StructField("predict", StringType) +: (0 until k).map(i => StructField(s"p$i", DoubleType))), data => {
        val p = model.predictMultinomial(data)
        Row.fromSeq(p.label +: p.classProbabilities.toSeq)
      })
    case ModelCategory.Regression =>
      (StructType(Seq(StructField("predict", DoubleType))), data => Row(model.predictRegression(data).value))
    case ModelCategory.Clustering =>
      (StructType(Seq(StructField("cluster", IntegerType))), data => Row(model.predictClustering(data).cluster))
    case ModelCategory.DimReduction =>
      // Fields are numbered from 1, e.g. k = 2 gives dim_1, dim_2.
      val k = model.m.getPredsSize(ModelCategory.DimReduction)
      (StructType((1 to k).map(i => StructField(s"dim_$i", DoubleType))),
        data => Row.fromSeq(model.predictDimReduction(data).dimensions.toSeq))
    // Any other category fails when the schema or scorer is built, before any row is scored.
    case category => throw new ModelPredictException("未知的模型类别： " + category)
  }
}
