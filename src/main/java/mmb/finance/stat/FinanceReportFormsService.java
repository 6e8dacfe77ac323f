/*
 * Gives typed read, insert and update access to six kinds of finance records: sell, sell product,
 * buy pay, buy product, product and stock card. Each kind has list, single-get, add and update
 * methods. Each method forwards to an inherited generic helper, passing a fixed name string such
 * as "finance_sell" and, for reads, the fully qualified bean class name. The single-get helper's
 * result is cast to that bean type. Condition, set and orderBy strings pass through untouched, so
 * callers must build them. Only buy pay inserts and product updates add steps of their own.
 */
package mmb.finance.stat;

import adultadmin.service.impl.BaseServiceImpl;
import adultadmin.util.db.DbOperation;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FinanceReportFormsService extends BaseServiceImpl {

	/**
	 * Public and obtained by the fixed name "stockUpdate.Log"; only the product update writes to
	 * it.
	 */
	public Log stockUpdateLog = LogFactory.getLog("stockUpdate.Log");

	/**
	 * Stores the caller's connection type and DbOperation in the inherited fields, so the helpers
	 * below can work through that operation.
	 */
	public FinanceReportFormsService(int useConnType, DbOperation dbOp) {
		this.useConnType = useConnType;
		this.dbOp = dbOp;
	}

	/**
	 * Sets the connection type to 1 and leaves the inherited dbOp as it was.
	 */
	public FinanceReportFormsService() {
		this.useConnType = 1;
	}

    /**
     * index and count are passed straight through along with orderBy; the raw ArrayList is
     * expected to hold FinanceSellBean instances.
     */
    public ArrayList getFinanceSellBeanList(String condition, int index, int count, String orderBy) {
		return getXXXList(condition, index, count, orderBy, "finance_sell", "mmb.finance.stat.FinanceSellBean");
    }

    /**
     * The cast to FinanceSellBean fails if the helper returns another type.
     */
    public FinanceSellBean getFinanceSellBean(String condition) {
		return (FinanceSellBean) getXXX(condition, "finance_sell", "mmb.finance.stat.FinanceSellBean");
    }

    public boolean addFinanceSellBean(FinanceSellBean financeSellBean) {
		return addXXX(financeSellBean, "finance_sell");
    }
    
    /**
     * set and condition are forwarded verbatim with the "finance_sell" name.
     */
    public boolean updateFinanceSellBean(String set, String condition) {
		return updateXXX(set, condition, "finance_sell");
    }
    
    public ArrayList getFinanceSellProductBeanList(String condition, int index,
			int count, String orderBy) {
		return getXXXList(condition, index, count, orderBy, "finance_sell_product",
                "mmb.finance.stat.FinanceSellProductBean");
    }
    public FinanceSellProductBean getFinanceSellProductBean(String condition) {
		return (FinanceSellProductBean) getXXX(condition, "finance_sell_product",
                "mmb.finance.stat.FinanceSellProductBean");
    }
    public boolean addFinanceSellProductBean(
    		FinanceSellProductBean financeSellProductBean) {
		return addXXX(financeSellProductBean, "finance_sell_product");
    }
    
    public boolean updateFinanceSellProductBean(String set, String condition) {
		return updateXXX(set, condition, "finance_sell_product");
    }

    
    /**
     * Updates buy pay records; unlike the insert below, it does not recompute the product line id.
     */
    public boolean updateFinanceBuyPayBean(String set, String condition) {
		return updateXXX(set, condition, "finance_buy_pay");
    }
    
    public ArrayList getFinanceBuyPayBeanList(String condition, int index,
			int count, String orderBy) {
		return getXXXList(condition, index, count, orderBy, "finance_buy_pay",
                "mmb.finance.stat.FinanceBuyPayBean");
    }
    public FinanceBuyPayBean getFinanceBuyPayBean(String condition) {
		return (FinanceBuyPayBean) getXXX(condition, "finance_buy_pay",
                "mmb.finance.stat.FinanceBuyPayBean");
    }
    /**
     * The caller's bean is modified in place before the insert.
     */
    public boolean addFinanceBuyPayBean(
    		FinanceBuyPayBean financeBuyPayBean) {
    	// The product line id is derived by the static FinanceBuyPayBean.getProductLine from the
    	// buy order code and the supplier id. Any value the caller set on the bean is overwritten
    	// before addXXX runs.
    	financeBuyPayBean.setProductLineId(FinanceBuyPayBean.getProductLine(financeBuyPayBean.getBuyOrderCode(), 
    			financeBuyPayBean.getSupplierId()));
		return addXXX(financeBuyPayBean, "finance_buy_pay");
    }
    
    public boolean updateFinanceBuyProductBean(String set, String condition) {
		return updateXXX(set, condition, "finance_buy_product");
    }
    
    public ArrayList getFinanceBuyProductBeanList(String condition, int index,
			int count, String orderBy) {
		return getXXXList(condition, index, count, orderBy, "finance_buy_product",
                "mmb.finance.stat.FinanceBuyProductBean");
    }
    public FinanceBuyProductBean getFinanceBuyProductBean(String condition) {
		return (FinanceBuyProductBean) getXXX(condition, "finance_buy_product",
                "mmb.finance.stat.FinanceBuyProductBean");
    }
    public boolean addFinanceBuyProductBean(
    		FinanceBuyProductBean financeBuyProductBean) {
		return addXXX(financeBuyProductBean, "finance_buy_product");
    }

    
	/**
	 * Unlike the other list methods, the name does not end in BeanList, but the elements are still
	 * built from FinanceProductBean.
	 */
	public ArrayList getFinanceProductList(String condition, int index, int count, String orderBy) {
		return getXXXList(condition, index, count, orderBy, "finance_product", "mmb.finance.stat.FinanceProductBean");
	}
	
    public FinanceProductBean getFinanceProductBean(String condition) {
		return (FinanceProductBean) getXXX(condition, "finance_product", "mmb.finance.stat.FinanceProductBean");
    }
    
    public boolean addFinanceProductBean(FinanceProductBean financeProductBean) {
		return addXXX(financeProductBean, "finance_product");
    }
    
    /**
     * Every product update is logged, so changes to stock-related product rows can be traced.
     */
    public boolean updateFinanceProductBean(String set, String condition) {
    	// The log entry is written before updateXXX runs, so it appears even when the update then
    	// fails or matches nothing.
    	stockUpdateLog.info("set : " + set + "    condition : " + condition);
    	return updateXXX(set, condition, "finance_product");
    }
    
    public int getFinanceProductCount(String condition) {
    	// Counts on the "id" column of "finance_product" under the given condition.
    	return getXXXCount(condition, "finance_product", "id");
    }
    
    public boolean updateFinanceStockCardBean(String set, String condition) {
		return updateXXX(set, condition, "finance_stock_card");
    }
    
    public ArrayList getFinanceStockCardBeanList(String condition, int index,
			int count, String orderBy) {
		return getXXXList(condition, index, count, orderBy, "finance_stock_card",
                "mmb.finance.stat.FinanceStockCardBean");
    }
    public FinanceStockCardBean getFinanceStockCardBean(String condition) {
		return (FinanceStockCardBean) getXXX(condition, "finance_stock_card",
                "mmb.finance.stat.FinanceStockCardBean");
    }
    /**
     * Adds the stock card bean as given; no fields are filled in first, unlike the buy pay insert.
     */
    public boolean addFinanceStockCardBean(
    		FinanceStockCardBean financeStockCardBean) {
		return addXXX(financeStockCardBean, "finance_stock_card");
    }
    

	
}
