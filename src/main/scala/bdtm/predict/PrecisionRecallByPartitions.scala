package bdtm.predict

import bdtm.predict.utils.ConfInitUtils
import org.apache.commons.cli.Options
import org.apache.commons.lang.StringEscapeUtils
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.{DataFrame, SaveMode, SparkSession}

object PrecisionRecallByPartitions {
  def main(args: Array[String]): Unit = {
    run(args)
  }

  def run(args: Array[String]): Unit = {

    val options: Options = new Options()
    options.addOption("sep", true, "要预测的文件列分割符注意请字符使用unicode编码表示 例如：\\t使用\\u0009   默认使用 ,")
    options.addOption("input", true, "输入文件,数据以自定义的 sep 分隔")
    options.addOption("output", true, "结果数据存储路径,数据以自定义的 sep 分隔")
    options.addOption("labelColName", true, "label列名")
    options.addOption("label", true, "要计算哪个label值的准确率召回率")
    options.addOption("predictColName", true, "预测结果label的列名")
    options.addOption("order_col", true, "排序列 ，默认p1")

    val cli = ConfInitUtils.cliParse(args, options)

    val sep: String = if (cli.hasOption("sep")) StringEscapeUtils.unescapeJava(cli.getOptionValue("sep")) else ","
    val input: String = cli.getOptionValue("input")
    val output: String = cli.getOptionValue("output")
    val labelColName = if (cli.hasOption("labelColName")) cli.getOptionValue("labelColName") else "label"
    val predictColName = if (cli.hasOption("predictColName")) cli.getOptionValue("predictColName") else "predict"
    val label = if (cli.hasOption("label")) cli.getOptionValue("label") else "1"
    val order_col = if (cli.hasOption("order_col")) cli.getOptionValue("order_col") else "p1"

    val builder = SparkSession.builder()

    // 未使用spark-submit 提交
    if (!ConfInitUtils.isSparkSubmit) {
      builder
        .master("local[2]")
        .appName("test")
    }

    val spark: SparkSession = builder.getOrCreate()

    val dataFrame = spark.read
                         .option("sep", sep)
                         .option("header", value = true)
                         .csv(input)
                         .withColumn(order_col, col(order_col).cast("double"))

    val precision_and_recall: DataFrame = precisionAndRecall(dataFrame, predictColName, labelColName, label, order_col)
    val count: Long = precision_and_recall.count()
    precision_and_recall.show(count.toInt)

    precision_and_recall
      .write
      .mode(SaveMode.Overwrite)
      .option("sep", sep)
      .option("header", value = true)
      .csv(output)
  }

  /**
    * 输入 dataFrame 计算topN的准确率召回率 dataFrame需要有预测结果列 数据实际lable列 单算某个label 的准确率召回率label列名算 正负比例排序的取点位
    *
    * @param predictCol 预测结果列名 String
    * @param labelCol   实际结果列名 String
    * @param label      计算准确率召回率的正例label
    * @param orderCol   排序列的列名称
    * @return topN 准确率和召回率 一系列的百分比
    */
  def precisionAndRecall(dataFrame: DataFrame, predictCol: String, labelCol: String,
                         label: String, orderCol: String): DataFrame = {
    import dataFrame.sqlContext.implicits._

    val tmpTable = dataFrame.select(predictCol, labelCol, orderCol)

    val rdd = tmpTable.rdd
            .sortBy(row => row.getAs[Double](orderCol), ascending = false, numPartitions = 100)
            .mapPartitions(iterator => {
              var fn = 0 // 实际为label 预测为 !label 的数量
              var tp = 0 // 实际为label 预测为 label 的数量
              var fp = 0 // 实际为 !label 预测为 label 的数量
              var p1 = 0D
              var count = 0
              iterator.foreach(row => {
                count = count + 1
                val predict = row.getAs[String](predictCol)
                val labelTmp = row.getAs[String](labelCol)
                p1 = row.getAs[Double](orderCol)
                if (label.equals(labelTmp)) {
                  if (predict.equals(labelTmp)) tp = tp + 1 else fn = fn + 1
                }
                if (predict.equals(label) && !predict.equals(labelTmp)) {
                  fp = fp + 1
                }
              })
              //返回阈值 准确率 召回率
              val precision = doubleScaleTransform(tp * 1.0 / (tp + fp))
              val recall = doubleScaleTransform(tp * 1.0 / (tp + fn))
              Iterator(Tuple4(p1, precision, recall, count))
            })

    rdd.toDF(orderCol, "precision", "recall", "count_total")
  }

  def doubleScaleTransform(double: Double): Double = {
    if (double.isNaN) return double // 0/0 的分区（无预测正例或无实际正例）保留 NaN
    val decimal = BigDecimal.decimal(double)
    decimal.setScale(8, BigDecimal.RoundingMode.HALF_UP).doubleValue
  }

}
