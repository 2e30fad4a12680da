package bdtm.predict

import bdtm.predict.utils.{ConfInitUtils, StructOpt}
import org.apache.commons.lang.StringEscapeUtils
import org.apache.spark.ml.tai.models.TAIPOJOModel
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types.{StringType, StructField, StructType}

object PredictMain {

  def main(args: Array[String]): Unit = {
    run(args)
  }

  def run(args: Array[String]): Unit = {
    import org.apache.commons.cli.Options
    val options = new Options()
    options.addOption("sep", true, "要预测的文件列分割符注意请字符使用unicode编码表示" +
      " 例如：\\t使用\\u0009  " +
      " 默认使用 ,")
    options.addOption("header", true, "列名称,逗号分隔(包括输入数据所有列)")
    options.addOption("model_name", true, "模型jar名称")
    options.addOption("input", true, "输入文件,数据以自定义的 sep 分隔")
    options.addOption("input_format", true, "输入文件格式,csv、parquet、text、json等")
    options.addOption("output", true, "结果数据存储路径,数据以自定义的 sep 分隔")
    options.addOption("numPartitions", true, "结果文件个数,默认分区个数")
    options.addOption("saveMode", true, "文件存储模式，overwrite、append、ignore、error、default")
    val cli = ConfInitUtils.cliParse(args, options)

    // 列名称：传 true 表示文件首行为列名，否则传逗号分隔的列名称集合，没有默认null
    val sep = if (cli.hasOption("sep")) StringEscapeUtils.unescapeJava(cli.getOptionValue("sep")) else ","
    val header = cli.getOptionValue("header")

    // 输入文件
    val input = cli.getOptionValue("input")

    // 输入文件格式 默认csv格式
    val input_format = if (cli.hasOption("input_format")) cli.getOptionValue("input_format") else "csv"

    // 结果文件路径
    val output = cli.getOptionValue("output")

    val model_name = cli.getOptionValue("model_name")

    val numPartitions = if (cli.hasOption("numPartitions")) cli.getOptionValue("numPartitions").toInt else 1
    val saveMode = if (cli.hasOption("saveMode")) cli.getOptionValue("saveMode") else "default"
    val builder = SparkSession
      .builder()

    if (!ConfInitUtils.isSparkSubmit) {
      builder.master("local[2]")
        .appName("test")
    }
    val spark = builder
      .getOrCreate()

    val dataFrameReader = spark
      .read
      .option("sep", sep)
    // 设置要预测文件的列名称
    if ("true".equals(header)) {
      dataFrameReader.option("header", "true")
    } else {
      val structFields = header.split(",").map {
        field => StructField(field, StringType)
      }
      dataFrameReader.schema(StructType(structFields))
    }

    val dataFrame = dataFrameReader.format(input_format).load(input)

    val taiPOJOModel = new TAIPOJOModel(model_name, model_name.substring(0, model_name.lastIndexOf("."))).setOutputCol("predict_result")

    val resultTransform = taiPOJOModel.transform(dataFrame)
    // 结构化"predict_result"列
    val result = StructOpt.unStructField(resultTransform, taiPOJOModel.getOutputCol)

    result.repartition(numPartitions).write.mode(saveMode).option("sep", sep).option("header",  "true").csv(output)
  }
}
