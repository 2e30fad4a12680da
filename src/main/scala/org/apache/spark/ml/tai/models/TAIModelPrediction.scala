/*
 * Row shape whose encoder schema gives the binomial score struct.
 */
package org.apache.spark.ml.tai.models

object TAIModelPrediction {

  /** 二分类预测结果：predict 为标签，p0、p1 为两类的概率 */
  case class BinomialPrediction(predict: String, p0: Double, p1: Double)
}
