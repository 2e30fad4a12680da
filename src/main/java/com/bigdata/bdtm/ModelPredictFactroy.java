/*
 * Builds an IModelPredict from an H2O generated model class, given either by fully qualified name
 * or as a Class object. Both overloads create an instance through the class's no-argument
 * constructor. They wrap it in an EasyPredictModelWrapper set to turn unknown categorical levels
 * and unparseable numbers into NA instead of failing, and hand the wrapper to ModelPredictImp.
 * Reflection failures are logged and rethrown as ModelPredictException.
 */
package com.bigdata.bdtm;

import com.bigdata.bdtm.exceptions.ModelPredictException;

import hex.genmodel.GenModel;
import hex.genmodel.easy.EasyPredictModelWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelPredictFactroy {
	private static Logger log=LoggerFactory.getLogger(ModelPredictFactroy.class);

	public static IModelPredict getModelPredict(String modelName) throws ModelPredictException {
		try {
			// The name must be fully qualified and loadable from the classpath, so the jar holding
			// the model class has to be present.
			GenModel genmodel = (GenModel) Class.forName(modelName).newInstance();
			EasyPredictModelWrapper.Config config = new EasyPredictModelWrapper.Config();
			config.setModel(genmodel);
			config.setConvertUnknownCategoricalLevelsToNa(true);
			config.setConvertInvalidNumbersToNa(true);
			return new ModelPredictImp(new EasyPredictModelWrapper(config));
		} catch (InstantiationException e) {
			log.error("["+modelName+"]模型类实例化错误！");
			throw new ModelPredictException("错误的模型类！["+modelName+"]模型类实例化错误！请检查输入的模型类名称！！！");
		} catch(IllegalAccessException e) {
			log.error("["+modelName+"]模型类实例化错误！");
			throw new ModelPredictException("错误的模型类！["+modelName+"]模型类实例化错误！请检查输入的模型类名称！！！");
		} catch(ClassNotFoundException e) {
			log.error("["+modelName+"]模型类在模型包中找不！");
			throw new ModelPredictException("错误的模型类！["+modelName+"]模型类在模型包中找不！请检查输入的模型类名称或检查是否引入模型jar文件！！！");
		}
	}
	/**
	 * Works like the name-based overload but has no class lookup to fail, so only instantiation
	 * errors are mapped.
	 */
	public static IModelPredict getModelPredict(Class<?> modelClazz) throws ModelPredictException {
		try {
			GenModel genmodel = (GenModel) modelClazz.newInstance();
			EasyPredictModelWrapper.Config config = new EasyPredictModelWrapper.Config();
			config.setModel(genmodel);
			config.setConvertUnknownCategoricalLevelsToNa(true);
			config.setConvertInvalidNumbersToNa(true);
			return new ModelPredictImp(new EasyPredictModelWrapper(config));
		} catch (InstantiationException e) {
			log.error("模型类实例化错误！");
			throw new ModelPredictException("错误的模型类！模型类实例化错误！");
		} catch(IllegalAccessException e) {
			log.error("模型类实例化错误！");
			throw new ModelPredictException("错误的模型类！模型类实例化错误！");
		}
	}
}
