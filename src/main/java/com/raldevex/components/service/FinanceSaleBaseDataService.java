package com.raldevex.components.service;

import com.raldevex.components.bean.BaseProductInfo;

import java.util.List;

/**
 * 销售，售后销售通用基础数据
 */
public interface FinanceSaleBaseDataService {
	
	/**
	 * 销售基础数据
	 * @param code
	 * @param userId
	 * @param remark
	 * @param createDatetime
	 * @param stockType
	 * @param stockArea
	 * @param baseProductInfoList
	 * @throws Exception
	 */
	public void acquireFinanceSaleBaseData(String code, int userId, 
			String remark, String createDatetime, int stockType,
			int stockArea, List<BaseProductInfo> baseProductInfoList)
			throws Exception;

	/**
	 * 售后销售基础数据
	 * @param code
	 * @param saleCode
	 * @param userId
	 * @param remark
	 * @param stockType
	 * @param stockArea
	 * @param balanceMode
	 * @param baseProductInfoList
	 * @throws Exception
	 */
	public void acquireFinanceAfterSaleBaseData(String code, String saleCode,
			int userId, String remark, int stockType,
			int stockArea, int balanceMode,
			List<BaseProductInfo> baseProductInfoList)
			throws Exception;
}
