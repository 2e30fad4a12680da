/*
 * Checks the two precision/recall tables on tiny data: per positive label ordered by score, and
 * per score partition.
 */
package bdtm.predict

import org.apache.spark.sql.{Row, SparkSession}
import org.junit.Assert.assertEquals
import org.junit.Test

class PrecisionRecallTest {
  private val spark = SparkSession.builder().master("local[2]").getOrCreate()
  import spark.implicits._

  @Test
  def calGivesAPointPerPositiveLabel(): Unit = {
    // Sorted by p1: at 0.9 one of two positives is found (precision 1.0, recall 0.5); at 0.7 it is
    // 2/3 and 2/2; the last row covers all four rows, 2/4.
    val df = Seq(("1", 0.9), ("0", 0.8), ("1", 0.7), (null, 0.2)).toDF("label", "p1")
    // Expected precision 0.66666667 shows values are rounded to eight places.
    val result = PrecisionRecallCal.precisionAndRecall(df, "label", "1", "p1").collect()
    // 每遇到一个正例取一个点，最后一行是全部数据；空的 label 不是正例
    assertEquals(Seq(Row(0.9, 0, 1.0, 0.5), Row(0.7, 1, 0.66666667, 1.0), Row(0.2, 2, 0.5, 1.0)), result.toSeq)
  }

  @Test
  def byPartitionsKeepsNaNWhereNothingIsPredictedPositive(): Unit = {
    // 相同的 p1 落在同一个分区：0.9 一个分区，0.2 一个分区
    val df = Seq(("1", "1", 0.9), ("1", "0", 0.9), ("1", "1", 0.9), ("0", "1", 0.2), ("0", null, 0.2))
      .toDF("predict", "label", "p1")
    // 空分区也各出一行（count_total 为 0），这里只看有数据的分区
    val result = PrecisionRecallByPartitions.precisionAndRecall(df, "predict", "label", "1", "p1")
      .where("count_total > 0").collect()
    // Partition 0.9: all three rows predicted "1", two labelled "1", so precision 2/3, recall 2/2,
    // count 3.
    assertEquals(Row(0.9, 0.66666667, 1.0, 3), result(0))
    // 0.2 的分区没有预测为正例：precision 为 0/0 = NaN，recall = 0/1
    assertEquals(2, result.length)
    assert(result(1).getDouble(1).isNaN)
    // Index 0 is p1, 2 recall, 3 count_total; the test takes the 0.9 partition to come back first.
    assertEquals(Seq(0.2, 0.0, 2), Seq(result(1).get(0), result(1).get(2), result(1).get(3)))
  }
}
