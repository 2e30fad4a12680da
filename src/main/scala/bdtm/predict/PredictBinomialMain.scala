package bdtm.predict

import bdtm.predict.PredictUtils.calArr
import bdtm.predict.utils.{ConfInitUtils, StructOpt}
import org.apache.commons.cli.Options
import org.apache.commons.lang.StringEscapeUtils
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.SparkContext
import org.apache.spark.ml.tai.models.TAIModelPrediction.BinomialPrediction
import org.apache.spark.ml.tai.models.TAIPOJOModel
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{DoubleType, StringType, StructField, StructType}
import org.apache.spark.sql.{Column, Row, SparkSession}

import scala.collection.mutable.{ArrayBuffer, HashMap}

object PredictBinomialMain {

  def main(args: Array[String]): Unit = {
    run(args)
  }

  def run(args: Array[String]): Unit = {
    val options: Options = new Options()
    options.addOption("sep", true, "要预测的文件列分割符注意请字符使用unicode编码表示 例如：\\t使用\\u0009   默认使用 ,")
    options.addOption("header", true, "列名称,逗号分隔(包括输入数据所有列)")
    options.addOption("model_file", true, "多模型jar名称逗号隔开")
    options.addOption("input", true, "输入文件,数据以自定义的 sep 分隔")
    options.addOption("input_format", true, "输入文件格式,csv、parquet、text、json等")
    options.addOption("output", true, "结果数据存储路径,数据以自定义的 sep 分隔")
    options.addOption("numPartitions", true, "结果文件个数,默认分区个数")
    options.addOption("cal", true, "多模型加权要输出什么参数选择  max,min,mean,weight  单选")
    options.addOption("weight", true, "多模型加权权重逗号隔开 选用weight时生效")
    options.addOption("saveMode", true, "文件存储模式，overwrite、append、ignore、error、default")
    val cli = ConfInitUtils.cliParse(args, options)

    val sep = if (cli.hasOption("sep")) StringEscapeUtils.unescapeJava(cli.getOptionValue("sep")) else ","
    val header = cli.getOptionValue("header")
    val input = cli.getOptionValue("input")
    val input_format = if (cli.hasOption("input_format")) cli.getOptionValue("input_format") else "csv"
    val output = cli.getOptionValue("output")
    val modelFiles = cli.getOptionValue("model_file")
    val numPartitions = if (cli.hasOption("numPartitions")) cli.getOptionValue("numPartitions").toInt else 1
    val cal = if (cli.hasOption("cal")) cli.getOptionValue("cal") else "mean"
    val weight = if (cli.hasOption("weight")) cli.getOptionValue("weight").split(",", -1).map(_.toDouble) else Array[Double]()
    val saveMode = if (cli.hasOption("saveMode")) cli.getOptionValue("saveMode") else "default"

    val builder = SparkSession.builder()
    if (!ConfInitUtils.isSparkSubmit) builder.master("local[2]").appName("test")
    val spark = builder.getOrCreate()

    val dataFrameReader = spark.read.option("sep", sep)
    header match {
      case "true" => dataFrameReader.option("header", "true")
      case _ =>
        val structFields = header.split(",").map(x => {
          StructField(x, StringType)
        })
        dataFrameReader.schema(StructType(structFields))
    }
    var dataFrame = dataFrameReader.format(input_format).load(input)

    //多模型预测
    var models = ArrayBuffer[String]()
    val files = modelFiles.split(",")
    for (i <- files.indices) {
      val name = files(i)
      if (name.endsWith(".jar")) {
        models += name.substring(0, name.lastIndexOf("."))
      }
    }
    //weight参数生效时将jar名称排序
    if (weight.length > 0) models = models.sorted

    for (i <- models.indices) {
      val h2OPOJOModel = new TAIPOJOModel(models(i)).setOutputCol(s"predict_$i")
      dataFrame = h2OPOJOModel.transform(dataFrame)
    }

    val columnsArr = ArrayBuffer[Column]()
    for (i <- models.indices) {
      columnsArr += col(s"predict_$i")
    }

    val calUDF = udf((array: Seq[Row]) => {

      var label: String = null
      val p = HashMap[String, ArrayBuffer[Double]]()

      for (row <- array) {
        row.schema.fields.zipWithIndex.foreach {
          case (f, idxRow) =>
            f.dataType match {
              case StringType =>
                label = row.getString(idxRow)
              case DoubleType =>
                val d = row.getDouble(idxRow)
                if (p.contains(f.name)) {
                  p(f.name) += d
                } else {
                  p += f.name -> ArrayBuffer(d)
                }
              case _ =>
            }
        }
      }
      BinomialPrediction(label, calArr(p("p0"), weight, cal), calArr(p("p1"), weight, cal))
    })

    dataFrame = dataFrame.select(col("*"), calUDF(array(columnsArr: _*)).as("predict_result"))

    dataFrame = StructOpt.unStructField(dataFrame, "predict_result")

    //将所有预测结果转成string
    val columns = dataFrame.columns.map(name => {
      if (name.contains("predict_")) col(name).cast(StringType).as(name) else col(name)
    })
    dataFrame = dataFrame.select(columns: _*)

    dataFrame.repartition(numPartitions).write.mode(saveMode).option("sep", sep).option("header", "true").csv(output)
  }

  /**
   *
   * @param sc   SparkContext
   * @param path 路径字符串
   * @return 得到检查结果
   */
  def checkPath(sc: SparkContext, path: String) = {
    val conf: Configuration = sc.hadoopConfiguration

    val fs: FileSystem = FileSystem.get(conf)
    fs.exists(new Path(path))
  }

}
