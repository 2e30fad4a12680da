/*
 * Reads command-line options and tells whether the job runs under spark-submit.
 */
package bdtm.predict.utils

import org.apache.commons.cli.{CommandLine, DefaultParser, HelpFormatter, Options, ParseException}

object ConfInitUtils {

  /**
    * 解析命令行参数（-input x 的形式）；出错时打印错误和参数说明，再抛出
    */
  def cliParse(args: Array[String], options: Options): CommandLine = {
    try new DefaultParser().parse(options, args) catch {
      case e: ParseException =>
        println("参数错误：" + e.getMessage)
        new HelpFormatter().printHelp("参数说明", options)
        // Printing then rethrowing shows the user the usage text while the caller still gets the
        // ParseException and stops.
        throw e
    }
  }

  /**
    * spark-submit 启动时会设置 spark.master 等系统属性；否则在本地 local[2] 运行
    */
  def isSparkSubmit: Boolean = sys.props.contains("spark.master")
}
