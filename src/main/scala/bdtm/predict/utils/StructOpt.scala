/*
 * Flattens one struct column of a DataFrame into top-level columns, in place.
 */
package bdtm.predict.utils

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.types.StructType

object StructOpt {

  /**
    * 把结构体列 colName 就地展开成以字段名命名的顶层列，其余列不变
    */
  def unStructField(df: DataFrame, colName: String): DataFrame = {
    val fields = df.schema(colName).dataType.asInstanceOf[StructType].fieldNames
    // Backticks keep dots in column or field names from being read as paths; e.g. columns x, s
    // (fields a, b) become x, a, b.
    df.select(df.columns.flatMap(name =>
      if (name == colName) fields.map(f => col(s"`$name`.`$f`").as(f)) else Array(col(s"`$name`"))): _*)
  }
}
