// 替身（stand-in）：不是 H2O 训练导出的模型，只是一个小的 hex.genmodel.GenModel，
// 按 H2O POJO 的形状写成（二分类，响应列 IsDepDelayed {NO, YES}），让本项目的代码能真的跑起来。
// YES 的概率 = logistic(DepTime、Distance 与 Origin 的加权和)；数值缺失按均值补。
import hex.ModelCategory;
import hex.genmodel.GenModel;

/**
 * Scores with a fixed logistic formula, not trained network weights.
 */
public class model_deeplearning618_1448923 extends GenModel {
  static final String[] NAMES = {"DepTime", "Distance", "Origin", "IsDepDelayed"};
  static final String[][] DOMAINS = {null, null, {"LAX", "ORD", "SAN", "SFO"}, {"NO", "YES"}};
  static final double[] ORIGIN_WEIGHTS = {0.3, 0.8, -0.4, 0.1};

  public model_deeplearning618_1448923() { super(NAMES, DOMAINS, "IsDepDelayed"); }
  public ModelCategory getModelCategory() { return ModelCategory.Binomial; }
  public String getUUID() { return "stand-in-618-1448923"; }
  public boolean isSupervised() { return true; }
  public int nfeatures() { return 3; }
  public int nclasses() { return 2; }

  public double[] score0(double[] row, double[] preds) {
    double depTime = Double.isNaN(row[0]) ? 1330 : row[0];
    double distance = Double.isNaN(row[1]) ? 700 : row[1];
    double origin = Double.isNaN(row[2]) ? 0 : ORIGIN_WEIGHTS[(int) row[2]];
    double yes = 1 / (1 + Math.exp(-(-1.6 + 0.0011 * depTime - 0.0004 * distance + origin)));
    preds[1] = 1 - yes;
    preds[2] = yes;
    // Fixed 0.5 cutoff; exported H2O POJOs use the model's trained default threshold.
    preds[0] = yes > 0.5 ? 1 : 0;
    return preds;
  }
}
