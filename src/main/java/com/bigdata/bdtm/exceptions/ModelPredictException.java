/*
 * A checked exception, so callers must catch or declare it. Each constructor only forwards its
 * arguments to the matching Exception constructor.
 */
package com.bigdata.bdtm.exceptions;

/**
 * @ClassName:ModelPredictException
 * @description: 模型预测异常处理类
 **/
public class ModelPredictException extends Exception{

    public ModelPredictException() {
        super();
    }

    /**
     * Passing false for enableSuppression stops addSuppressed from recording anything, and false
     * for writableStackTrace leaves the stack trace unfilled.
     */
    public ModelPredictException(
            String message,
            Throwable cause,
            boolean enableSuppression,
            boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public ModelPredictException(String message, Throwable cause) {
        super(message, cause);
    }

    public ModelPredictException(String message) {
        super(message);
    }

    /**
     * With only a cause, the message becomes cause.toString(), or null when cause is null.
     */
    public ModelPredictException(Throwable cause) {
        super(cause);
    }

}
