package com.raldevex.components.service;

import com.raldevex.components.bean.BaseProductInfo;

import java.util.List;

/**
 * 财务基础数据业务
 */
public interface FinanceBaseDataService {

	/**
	 * 获取产品基础数据
	 * @throws Exception 
	 */
	public void acquireFinanceBaseData(
			List<BaseProductInfo> baseProductInfoList,
			String code,
			int userId, int stockType, int stockArea)
			throws Exception;
	
}
