// 替身（stand-in）：不是 H2O 训练导出的模型，只是一个小的 hex.genmodel.GenModel，
// 按 H2O POJO 的形状写成（二分类，响应列 IsDepDelayed {NO, YES}），让本项目的代码能真的跑起来。
// YES 的概率 = logistic(三棵一层树的分数之和)，像 GBM 那样；数值缺失走树的右支。
import hex.ModelCategory;
import hex.genmodel.GenModel;

/**
 * Scores with three fixed one-split stumps, not trained GBM trees.
 */
public class model_gbm618_1448924 extends GenModel {
  static final String[] NAMES = {"DepTime", "Distance", "Origin", "IsDepDelayed"};
  static final String[][] DOMAINS = {null, null, {"LAX", "ORD", "SAN", "SFO"}, {"NO", "YES"}};
  static final double[] ORIGIN_WEIGHTS = {0.2, 0.5, -0.6, 0.3};

  public model_gbm618_1448924() { super(NAMES, DOMAINS, "IsDepDelayed"); }
  public ModelCategory getModelCategory() { return ModelCategory.Binomial; }
  public String getUUID() { return "stand-in-618-1448924"; }
  public boolean isSupervised() { return true; }
  public int nfeatures() { return 3; }
  public int nclasses() { return 2; }

  public double[] score0(double[] row, double[] preds) {
    double score = row[0] < 1200 ? -0.9 : 0.6;
    score += row[1] < 500 ? 0.4 : -0.2;
    score += Double.isNaN(row[2]) ? 0 : ORIGIN_WEIGHTS[(int) row[2]];
    double yes = 1 / (1 + Math.exp(-score));
    preds[1] = 1 - yes;
    preds[2] = yes;
    // Fixed 0.5 cutoff; H2O POJOs use the trained default threshold.
    preds[0] = yes > 0.5 ? 1 : 0;
    return preds;
  }
}
