/*
 * Runs the prediction jobs end to end on a small CSV and checks their output against each model's
 * own score0. Inputs are written to a temp directory, and outputs are read back as strings and
 * sorted by DepTime to line up with rows. It also checks the calArr modes and that TAIPOJOModel
 * turns a null input into a NaN regression result.
 */
package bdtm.predict

import java.nio.file.{Files, Path}

import com.bigdata.bdtm.RegressionModel
import hex.genmodel.GenModel
import org.apache.spark.ml.tai.models.TAIPOJOModel
import org.apache.spark.sql.{Row, SparkSession}
import org.junit.Assert.assertEquals
import org.junit.Test

class SparkJobsTest {
  private val spark = SparkSession.builder().master("local[2]").getOrCreate()
  import spark.implicits._

  // DepTime, Distance, Origin 在域 {LAX, ORD, SAN, SFO} 中的下标
  private val rows = Seq((741.0, 447.0, 2.0, "SAN"), (1032.0, 337.0, 3.0, "SFO"), (1931.0, 1745.0, 1.0, "ORD"))

  /** 模型自己算出的 YES 概率 */
  private def p1(model: String, r: (Double, Double, Double, String)): Double =
    // score0 takes the features in model order and fills the preds array; slot 2 is read as the
    // YES probability.
    Class.forName(model).newInstance().asInstanceOf[GenModel].score0(Array(r._1, r._2, r._3), new Array[Double](3))(2)

  private def input(): Path = {
    val dir = Files.createTempDirectory("bdtm")
    // Numbers are written as integers and Origin as its name, all labelled YES, e.g. (741.0,
    // 447.0, 2.0, "SAN") → "741,447,SAN,YES".
    val lines = "DepTime,Distance,Origin,IsDepDelayed" +: rows.map(r => s"${r._1.toInt},${r._2.toInt},${r._4},YES")
    Files.write(dir.resolve("in.csv"), lines.mkString("\n").getBytes("UTF-8"))
    dir
  }

  private def output(dir: Path): Array[Row] =
    // CSV read gives string columns; sorting by DepTime as int (741, 1032, 1931) restores the
    // order of rows.
    spark.read.option("header", "true").csv(dir.resolve("out").toString).orderBy($"DepTime".cast("int")).collect()

  @Test
  def predictMainScoresEachRow(): Unit = {
    val dir = input()
    PredictMain.run(Array("-header", "true", "-input", dir.resolve("in.csv").toString,
      "-model_name", "model_deeplearning618_1448923.jar", "-output", dir.resolve("out").toString))
    val out = output(dir)
    assertEquals(Seq("DepTime", "Distance", "Origin", "IsDepDelayed", "predict", "p0", "p1"), out.head.schema.fieldNames.toSeq)
    rows.zip(out).foreach { case (r, o) =>
      assertEquals(p1("model_deeplearning618_1448923", r), o.getAs[String]("p1").toDouble, 1e-12)
      // The predicted label must agree with a 0.5 threshold on p1.
      assertEquals(if (o.getAs[String]("p1").toDouble > 0.5) "YES" else "NO", o.getAs[String]("predict"))
    }
  }

  @Test
  def predictBinomialMainMeansTheModels(): Unit = {
    val dir = input()
    PredictBinomialMain.run(Array("-header", "true", "-input", dir.resolve("in.csv").toString, "-cal", "mean",
      "-model_file", "model_deeplearning618_1448923.jar,model_gbm618_1448924.jar", "-output", dir.resolve("out").toString))
    val out = output(dir)
    // Skips the four input columns; each model's own prediction stays as predict_0 and predict_1
    // before the combined fields.
    assertEquals(Seq("predict_0", "predict_1", "predict", "p0", "p1"), out.head.schema.fieldNames.toSeq.drop(4))
    rows.zip(out).foreach { case (r, o) =>
      val mean = (p1("model_deeplearning618_1448923", r) + p1("model_gbm618_1448924", r)) / 2
      assertEquals(mean, o.getAs[String]("p1").toDouble, 1e-12)
    }
  }

  @Test
  def calArrModes(): Unit = {
    val values = Seq(0.2, 0.6)
    assertEquals(0.6, PredictUtils.calArr(values, Array(), "max"), 1e-12)
    assertEquals(0.2, PredictUtils.calArr(values, Array(), "min"), 1e-12)
    assertEquals(0.4, PredictUtils.calArr(values, Array(), "mean"), 1e-12)
    // Weighted: (0.2 × 1 + 0.6 × 3) / 4 = 0.5.
    assertEquals((0.2 * 1 + 0.6 * 3) / 4, PredictUtils.calArr(values, Array(1.0, 3.0), "weight"), 1e-12)
  }

  @Test
  def regressionModelGivesPredictAndNullIsNA(): Unit = {
    // "none.jar" need not exist: the class is found through the parent loader.
    val model = new TAIPOJOModel("none.jar", classOf[RegressionModel].getName).setOutputCol("out")
    val out = model.transform(Seq("3", null).toDF("x")).select("out.predict").as[Double].collect()
    assertEquals(7.0, out(0), 1e-12)
    // The null cell is left out of RowData, so the feature is NA and the prediction comes back as
    // NaN.
    assert(out(1).isNaN)
  }
}
