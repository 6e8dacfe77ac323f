/*
 * Records report-loss stock-outs: it logs the call's inputs, then hands each product to the
 * inherited dealBs with its cost prices, out count and location, plus the shared code, user, stock
 * type and area.
 */
package com.raldevex.components.service;

import com.raldevex.components.bean.BaseProductInfo;

import java.sql.Connection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

//文件描述：报损出库  财务成本基础数据
public class BsBaseData  extends BaseService implements FinanceBaseDataService {

	/**
	 * One static logger shared by every instance of this class.
	 */
	private static Log log=LogFactory.getLog("debug.Log");
	
	/**
	 * Stores the connection in BaseService, so inherited helpers such as dealBs use it.
	 */
	public BsBaseData(Connection conn) {
		super.setConn(conn);
	}

	@Override
	public void acquireFinanceBaseData(List<BaseProductInfo> productInfoList,
			String code, int userId, int stockType, int stockArea)
			throws Exception {
		
		// The log is written before any product is processed, so the input is recorded even if a
		// later step throws.
		StringBuilder logs=new StringBuilder();
		logs.append("报损：{");
		logs.append("code=").append(code).append(",");
		logs.append("userId=").append(userId).append(",");
		logs.append("stockType=").append(stockType).append(",");
		logs.append("stockArea=").append(stockArea).append(",");
		logs.append("productInfoList=").append(productInfoList).append("}");
		log.info(logs);
		
		// An empty list writes only the log; an exception from dealBs ends the loop, and this
		// method does no commit or rollback of its own.
		for (BaseProductInfo productInfo : productInfoList) {
			
			dealBs(productInfo.getId(), productInfo.getPrice(), 
					productInfo.getNotaxPrice(), stockArea, stockType, 
					productInfo.getOutCount(), code, userId, productInfo.getProductStockId());
			
		}
		
		
	}
	
	
}
