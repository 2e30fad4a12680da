/*
 * Folds several models' values of one probability into one number by a named rule; "weight"
 * divides by the weight sum, and any other rule name throws MatchError.
 */
package bdtm.predict

object PredictUtils {

  /**
    * 合并多个模型的同一概率：max、min、mean，或 weight（按模型顺序加权平均）
    */
  def calArr(values: Seq[Double], weight: Array[Double], cal: String): Double = cal match {
    case "max" => values.max
    case "min" => values.min
    case "mean" => values.sum / values.length
    case "weight" => values.zip(weight).map(x => x._1 * x._2).sum / weight.sum
  }
}
