package bdtm.predict

import bdtm.predict.utils.ConfInitUtils
import org.apache.commons.cli.Options
import org.apache.commons.lang.StringEscapeUtils
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.{DataFrame, Row, SaveMode, SparkSession}

import scala.collection.mutable.ArrayBuffer

/**
  * 计算precision 和 recall
  */
object PrecisionRecallCal {

  def main(args: Array[String]): Unit = {
    run(args)
  }

  def run(args: Array[String]) = {
    val options = new Options
    options.addOption("sep", true, "要预测的文件列分割符注意请字符使用unicode编码表示 " +
      "例如：\\t使用\\u0009   默认使用 ,")
    options.addOption("input", true, "输入文件,数据以自定义的 sep 分隔")
    options.addOption("output", true, "结果数据存储路径,数据以自定义的 sep 分隔")
    options.addOption("labelColName", true, "label列名")
    options.addOption("label", true, "要计算哪个label值的准确率召回率")
    options.addOption("order_col", true, "排序列 ，默认p1")

    val cli = ConfInitUtils.cliParse(args, options)
    val sep = if (cli.hasOption("sep")) StringEscapeUtils.unescapeJava(cli.getOptionValue("sep")) else ","
    val input = cli.getOptionValue("input")
    val output = cli.getOptionValue("output")
    val labelColName = if (cli.hasOption("labelColName")) cli.getOptionValue("labelColName") else "label"
    val label = if (cli.hasOption("label")) cli.getOptionValue("label") else "1"
    val order_col = if (cli.hasOption("order_col")) cli.getOptionValue("order_col") else "p1"

    val builderSpark = SparkSession.builder()
    if (ConfInitUtils.isSparkSubmit) builderSpark else builderSpark.master("local[2]").appName("test")
    val spark = builderSpark.getOrCreate()

    val dataFrame = spark.read.option("sep", sep).option("header", true).csv(input)
      .withColumn(order_col, col(order_col).cast("double"))

    val precision_and_recall = precisionAndRecall(dataFrame, labelColName, label, order_col).cache()
    precision_and_recall.show(precision_and_recall.count().toInt, false)
    precision_and_recall.write.mode(SaveMode.Overwrite).option("sep", sep).option("header", true).csv(output)
  }

  /**
    * 计算各个准确率召回率值
    */
  def precisionAndRecall(dataFrame: DataFrame, labelCol: String, label: String, orderCol: String): DataFrame = {
    import dataFrame.sqlContext.implicits._
    val tmpTable = dataFrame.select(labelCol, orderCol).sort(col(orderCol).desc)
    val count = tmpTable.where(col(labelCol) === label).count

    val tempLabelMod = math.round(count / 100.0)
    val labelMod = if (tempLabelMod < 1) 1 else tempLabelMod

    val rdd = tmpTable.rdd.repartition(1)
      .mapPartitions(iterator => {
        var i = 0
        var flag = false
        var labelCount = 0
        val buf = new ArrayBuffer[(Double, Double, Double)]
        var currRow: Row = null
        iterator.toArray.sortBy(row => row.getAs[Double](orderCol))(Ordering.Double.reverse).foreach(row => {
          i = i + 1
          currRow = row
          val labelReal = row.getAs[String](labelCol)
          if (label.equals(labelReal)) {
            labelCount = labelCount + 1
            flag = true
          }
          if (labelCount % labelMod == 0 && flag == true) {
            val precision = doubleScaleTransform(labelCount * 1.0 / i)
            val recall = doubleScaleTransform(labelCount * 1.0 / count)
            buf.append((precision, recall, row.getAs[Double](orderCol)))
            flag = false
          }
        })
        val precision = doubleScaleTransform(labelCount * 1.0 / i)
        val recall = doubleScaleTransform(labelCount * 1.0 / count)
        buf.append((precision, recall, currRow.getAs[Double](orderCol)))
        buf.zipWithIndex.map(line => (line._1._3, line._2, line._1._1, line._1._2)).iterator
      })
    rdd.toDF(orderCol, "recall_interval", "precision", "recall")
  }

  def doubleScaleTransform(double: Double): Double = {
    if (double.isNaN) return double // 没有该 label 的行时 recall 为 0/0，保留 NaN
    BigDecimal.decimal(double).setScale(8, BigDecimal.RoundingMode.HALF_UP).doubleValue()

  }
}
