/*
 * Names three stock-type codes for slot stock: the check, qualified and repair stores.
 */
package adultadmin.bean.stock;

/**
 * 货位库存
 */
public class ProductStockBean {

	//仓库类型（7,8,10,11,12类型的库存不计入当前库存）
	public static final int STOCKTYPE_CHECK = 0;		//待检库
	public static final int STOCKTYPE_QUALIFIED = 1;	//合格品库
	public static final int STOCKTYPE_BACK = 2;			//返修品库
}
