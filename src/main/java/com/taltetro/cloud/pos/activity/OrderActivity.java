/*
 * Prices menu items against one promotion and the bill's member discount rate, then adds them to
 * the cart or merges them into a matching row, keeping the cart both in the database through
 * DbSQLite and in the static mListSaleFlow. addItemOperation starts each add: getDiscountType
 * picks the discount type, and saleItemOperation uses it to look up a matching cart row. A
 * matching row gets its quantity bumped by addSaleFlow (and its package children rescaled by
 * addPackageSale) and is written back; otherwise calculatePrice prices a new row and
 * addItemToSaleFlow fills and stores it. After every change, changeData rebuilds the flat display
 * list myListSaleFlow. evenHalfNumber links successive adds under the second-item-half-price
 * promotion.
 */
package com.taltetro.cloud.pos.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.Ingredient;
import com.taltetro.cloud.pos.entity.IngredientUtils;
import com.taltetro.cloud.pos.entity.Item;
import com.taltetro.cloud.pos.entity.ItemDetail;
import com.taltetro.cloud.pos.entity.Promotion;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.enumEntity.PosEnumDiscountType;
import com.taltetro.cloud.pos.enumEntity.PosEnumSellWay;
import com.taltetro.cloud.pos.util.ExtFunc;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base ordering screen. It prices items against a promotion and the member discount, and stores
 * cart rows in the database and in mListSaleFlow. The lists, evenHalfNumber and the current bill are
 * static, so every instance (the order screen and its search screen) shares them and they outlive the activity.
 */
public class OrderActivity extends BaseActivity
{
   /**
    * Per item Id, the number of rows added while the second-item-half-price promotion was in
    * range. addItemToSaleFlow increments it after storing a row, and calculatePrice reads it to
    * choose full or half price for the next row.
    */
   @SuppressLint("UseSparseArrays")
   protected static HashMap<Long,Integer> evenHalfNumber = new HashMap<Long,Integer>();

	/**
	 * Cart rows in the order they were added. A package row holds its component rows in
	 * PackageDetails rather than as separate entries, and changeData reads this list to build the
	 * display list.
	 */
	protected static ArrayList<SaleFlow> mListSaleFlow = new ArrayList<SaleFlow>();
	/**
	 * Flattened display list built by changeData, with each package's children placed right after
	 * it; its size gives the RowNo of the next added row.
	 */
	protected static ArrayList<SaleFlow> myListSaleFlow = new ArrayList<SaleFlow>();

	/*--------------------------------------------------
	 * 促销方式 ：
	 * 赠送、每满第2份半价、特价、折扣百分比
	 * -------------------------------------------------*/
	protected final int PromotionsToofer = PosEnumDiscountType.valueOf("PromotionsToofer").getValue();
	/**
	 * Integer values of the enum constants, compared with the number parsed from
	 * Promotion.ModeType; valueOf looks each constant up by name when the activity is constructed.
	 */
	protected final int PromotionsEvenHalfPrice = PosEnumDiscountType.valueOf("PromotionsEvenHalfPrice").getValue();
	protected final int PromotionsSpecPrice = PosEnumDiscountType.valueOf("PromotionsSpecPrice").getValue();
	protected final int PromotionsSpecDiscount = PosEnumDiscountType.valueOf("PromotionsSpecDiscount").getValue();

	/**
	 * Flag of the last row added at a nonzero price; a following zero-priced row of an item whose
	 * list price is positive takes this flag, so a gift row shares the flag of the paid row just
	 * before it.
	 */
	private long flag=1L;

	/**
	 * Current bill shared by all instances; MemberId != 0 with DiscountRate < 100 is the test used
	 * throughout for an active member discount, and SaleWay RETURN makes quantities negative.
	 */
	protected static BillInfo mBillInfo = new BillInfo();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
	}
	
	
	/**
	 * 根据促销活动与会员折扣计算菜品的售价和折扣方式，结果写入 flow
	 *
	 * @param mItem 菜品实体
	 * @param SalePrice 售价
	 * @param flow 折扣信息表
	 * @param mPromotion 促销活动
	 */
	protected void calculatePrice(Item mItem, double SalePrice, SaleFlow flow, Promotion mPromotion)
	{
		// Every handled branch ends by setting flow.DiscountType and flow.Price only; any
		// exception escaping the branches is printed and swallowed, leaving flow with whatever was
		// already set.
		try
		{
			int discount = 0;
			double discountPrice = 0d;
			double price = SalePrice;
			// When no member rate applies, priceMember keeps this starting value in the percentage
			// branch, so a discount price below it wins the comparison there.
			double priceMember = 100000.55d;

			/**
			 * 每满第二份半价：该菜品已按此促销加入的数量
			 */
			int evenHalfFalg = 0;
			int promotionsModeType =0; //促销类型默认为0：无折扣
			if(mPromotion != null){

				try
				{
					// A non-numeric ModeType leaves the type at 0, which falls to the no-discount
					// branch; a number that matches none of the branches leaves flow.Price and
					// flow.DiscountType unchanged.
					promotionsModeType = Integer.parseInt(mPromotion.ModeType);
				}
				catch (NumberFormatException e) {
					e.printStackTrace();
				}
				if(promotionsModeType == PromotionsSpecPrice){//特价-固定售价
					// Outside the promotion's range the row is priced as if there were no
					// promotion: member price if a member rate applies, else the original price.
					if( !promotionRange(mBillInfo, mPromotion)){// 不在促销范围内
						noPromotionPrice(mBillInfo, flow, price);
					}else{ //在促销范围内，进行促销判断
						//规则：原价或会员折扣价 与 特价 取最低
					
						 
						double specialPrice;
						try
						{
							/**特价 */
							specialPrice = Double.parseDouble(mPromotion.SpecialPrice);
						}
						catch (NumberFormatException e)
						{
							e.printStackTrace();
							// A bad special price shows a dialog and still prices the row without
							// the promotion before returning, so the caller gets a usable price.
							showMessageDialog("菜品特价的价格错误");
							noPromotionPrice(mBillInfo, flow, price);
							return;
						}
						if (mBillInfo.MemberInfo.MemberId != 0 && mBillInfo.MemberInfo.DiscountRate < 100)
						{
							// Example: price 20 and rate 90 give a member price of 18.0; with a
							// special price of 15 the row costs 15, and with 19 it costs 18.
							priceMember = ExtFunc.round(price * mBillInfo.MemberInfo.DiscountRate * 0.01f, 2);
						}
						else
						{
							priceMember = price;
						}
						// 取最低
						if(specialPrice < priceMember){
							price = specialPrice;
						}else{
							price = priceMember;
						}
						// 计算方式，类型识别
						if (price == priceMember && mBillInfo.MemberInfo.MemberId != 0 && mBillInfo.MemberInfo.DiscountRate < 100)
						{
							flow.DiscountType = PosEnumDiscountType.MemberPrice;
						}
						else
						{
							flow.DiscountType = PosEnumDiscountType.PromotionsSpecPrice;
						}
						flow.Price = price;
					}
				}else if(PromotionsSpecDiscount == promotionsModeType){// 折扣百分比
					if( !promotionRange(mBillInfo, mPromotion)){// 不在促销范围内
						noPromotionPrice(mBillInfo, flow, price);
					}else{ //在促销范围内，进行促销判断
						//规则：原价*折扣百分比  &  会员折扣    取最低
					 
						try
						{
							/**折扣值 */
							discount = Integer.parseInt(mPromotion.Discount);
						}
						catch (NumberFormatException e)
						{
							e.printStackTrace();
							showMessageDialog("菜品打折的折扣值错误");
							noPromotionPrice(mBillInfo, flow, price);
							return;
						}
						// Discount is a percentage of the original price: 20 at 80 gives 16.0,
						// compared against the member price; a tie goes to MemberPrice below.
						discountPrice = price * (double)discount / 100;
						if (mBillInfo.MemberInfo.MemberId != 0 && mBillInfo.MemberInfo.DiscountRate < 100)
						{
							priceMember = ExtFunc.round(price * mBillInfo.MemberInfo.DiscountRate * 0.01f, 2);
						}
						// 取最低
						if(discountPrice < priceMember){
							price = discountPrice;
						}else{
							price = priceMember;
						}
						// 计算方式，类型识别
						if (price == priceMember)
						{
							flow.DiscountType = PosEnumDiscountType.MemberPrice;
						}
						else
						{
							flow.DiscountType = PosEnumDiscountType.PromotionsSpecDiscount;
						}
						flow.Price = price;

					}
				}else if(PromotionsToofer == promotionsModeType){//赠送
					if( !promotionRange(mBillInfo, mPromotion)){// 不在促销范围内
						noPromotionPrice(mBillInfo, flow, price);
					}else{ //在促销范围内，进行促销判断
						//原价为零无折扣 ； 原价不为零 - 会员折扣 PromotionsToofer
						if (SalePrice == 0)
						{
							price = 0d;//原价为0时，售价为0
							flow.DiscountType = PosEnumDiscountType.PromotionsToofer;
						}else{
							if (mBillInfo.MemberInfo.MemberId != 0 && mBillInfo.MemberInfo.DiscountRate < 100)
							{
								price = ExtFunc.round(price * mBillInfo.MemberInfo.DiscountRate * 0.01f, 2);
								flow.DiscountType = PosEnumDiscountType.MemberPrice;
							}
							else
							{
								flow.DiscountType = PosEnumDiscountType.PromotionsToofer;
							}
						}
						flow.Price = price;
					}
				}else if(PromotionsEvenHalfPrice == promotionsModeType){//每满第2份半价
					// 取该菜品已加入的半价促销数量
					if (evenHalfNumber.containsKey(mItem.Id))
					{
						// The count is read before the range check, so it reflects rows added
						// earlier under this promotion, not the current one.
						evenHalfFalg = evenHalfNumber.get(mItem.Id);
					}
					else
					{
						evenHalfFalg = 0;
					}
					if( !promotionRange(mBillInfo, mPromotion)){// 不在促销范围内
						noPromotionPrice(mBillInfo, flow, price);
					}else{ //在促销范围内，进行半价判断
						// 数量为偶数时按原价或会员价，为奇数时本份半价
						if (evenHalfFalg % 2 == 0)
						{
		
							if (mBillInfo.MemberInfo.MemberId != 0 && mBillInfo.MemberInfo.DiscountRate < 100)
							{
								price = ExtFunc.round(price * mBillInfo.MemberInfo.DiscountRate * 0.01f, 2);
								flow.DiscountType = PosEnumDiscountType.MemberPrice;
							}
							else
							{
								flow.DiscountType = PosEnumDiscountType.PromotionsEvenHalfPrice;
							}
							flow.Price = price;
						}
						else if (evenHalfFalg % 2 == 1)
						{
							discountPrice = price / (double)2;
							flow.DiscountType = PosEnumDiscountType.PromotionsEvenHalfPrice;
							flow.Price = discountPrice;
						}
					}
				}else if(promotionsModeType == 0){//0：无折扣
					// Reached when ModeType parses to 0 or fails to parse.
					noPromotionPrice(mBillInfo, flow, price);
				}
			}else{ //无促销活动
				noPromotionPrice(mBillInfo, flow, price);
			}

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * add商品到购物车
	 * @param mItem
	 * @param flow
	 * @param price
	 * @param actName
	 * @param SalePrice
	 * @param qty
	 * @param mPromotion
	 * @throws Exception
	 */
	synchronized protected void addItemToSaleFlow(Item mItem, SaleFlow flow, double price, String actName, double SalePrice, double qty, Promotion mPromotion) throws Exception
	{
		// Fills the row's item and print fields, expands a package into child rows, stores the
		// parent and then its children, updates the half-price count, and rebuilds the display
		// list. Exceptions are printed and rethrown so callers can stop, for example before adding
		// a gift row.
		try{
			// Millisecond time serves as the flag linking a row to its package children; position
			// keeps only the low 32 bits of it.
			long BillNo = System.currentTimeMillis(); 		  //当前时间作为标识
			int size = myListSaleFlow.size();
			flow.DataFlag = 0;
			// RowNo comes from the display list, so earlier package children count toward it.
			flow.RowNo=size;
			flow.ItemId = mItem.Id;  //商品Id
			flow.ItemCode = mItem.ItemCode;  //商品编号
			flow.ItemName = mItem.ItemName;  //商品名称
			flow.OriginalPrice = SalePrice;  //商品原价
			flow.flag=BillNo;
			flow.position=(int) BillNo;
			flow.Pic = mItem.pic;			//商品图片
			flow.packageType = mItem.ItemType;  // 商品类型
			flow.type = 0;//单品
			flow.printNo=mItem.printNo;//菜品的打印机的编号
			flow.isPrintKitBill="1";

			//价格为0的菜品沿用上一个菜品的标识，否则记录当前标识
			if (price == 0 && price < mItem.SalePrice)
			{
				flow.flag=flag;
			}else{
				flag=flow.flag;
			}	
			//判断菜品是否参与优惠
			if("N".equals(mItem.isDiscounted)==true){
				flow.isDiscounted=mItem.isDiscounted;
			}else{
				flow.isDiscounted="Y";
			}

			//判断是参与标签打印
			flow.isLabelPrint=mItem.LabelPrintOpened;
			//沽清状态默认为N
			flow.isEstimateCleared="N";
			
			//判断非套餐子菜默认为0
			flow.packageItemId=0;
			//设置规格名称
			flow.itemSpecName = actName;  //设置规格的名称
			flow.Price = price; 
			flow.CategoryId=mItem.CategoryId;
			//判断是否是称重商品，称重标识为：Y;
			if("Y".equals(mItem.Weighted)){
				flow.Weighted = "Y";
			}else{
				flow.Weighted = "N";
			}
			flow.SalesmanAmt = 0;
			//临时折扣
			flow.BakDiscountType = PosEnumDiscountType.None;
			flow.BakSalePrice = 0d;
			flow.BakDiscountType2 = PosEnumDiscountType.None;
			flow.BakSalePrice2 = 0d;
			// On a return the quantity is negated: qty 1 becomes -1, and Amount is Price times -1.
			flow.Qty =(mBillInfo.SaleWay == PosEnumSellWay.RETURN ? -1*qty : qty); //实际销售数量
			flow.Amount = flow.Price * flow.Qty;

			/**当前的单品是否为套餐*/
			if(mItem.ItemType.equals("1")){
				flow.type = 1;//套餐
				/**当前套餐的顺序号 */
				int tempRowNo = flow.RowNo;
				/**查询套餐明细*/
				ArrayList<ItemDetail> mlistItemDetail;
				mlistItemDetail = DbSQLite.getItemDetail(mItem.Id);
				for(ItemDetail mItemDetail : mlistItemDetail){
					try{
						Item menuitem = DbSQLite.getItem(mItemDetail.DetailItemId); 			//查询商品,明细菜品
						SaleFlow mConfirmFlow = new SaleFlow();
						mConfirmFlow.DataFlag = 0;
						//属性存储
						mConfirmFlow.ItemId =menuitem.Id;   									//添加当前的商品id
						mConfirmFlow.ItemCode = menuitem.ItemCode;								//商品编号			
						mConfirmFlow.ItemName = menuitem.ItemName;								//商品名称
						// A child keeps its list price as OriginalPrice but sells at 0, so its
						// Amount is 0 and the package price sits on the parent row only.
						mConfirmFlow.OriginalPrice =  menuitem.SalePrice;	
						mConfirmFlow.Price =  0d;
						mConfirmFlow.DiscountType=PosEnumDiscountType.None;
						mConfirmFlow.Pic = menuitem.pic;  										//商品图片
						mConfirmFlow.CategoryId = menuitem.CategoryId;							//分类id
						
						mConfirmFlow.SalesmanAmt = 0;
						//临时折扣
						mConfirmFlow.BakDiscountType = PosEnumDiscountType.None;
						mConfirmFlow.BakSalePrice = 0d;
						mConfirmFlow.BakDiscountType2 = PosEnumDiscountType.None;
						mConfirmFlow.BakSalePrice2 = 0d;
						// 数量乘以倍数为数量
						mConfirmFlow.Qty = ((mBillInfo.SaleWay == PosEnumSellWay.RETURN ? -1:1) )*(mItemDetail.Qty);
						mConfirmFlow.isPrintKitBill = "1";
						mConfirmFlow.isDiscounted="Y";//菜品默认参与优惠
						mConfirmFlow.isLabelPrint="N";//套餐明细菜品 默认为：N
						mConfirmFlow.isEstimateCleared="N";//套餐明细菜品 默认为：N
						// Links the child to the package item it belongs to.
						mConfirmFlow.packageItemId=mItemDetail.ItemId;//所属套餐的商品Id
						mConfirmFlow.packageType="2";			
						mConfirmFlow.type = 0; 													//为单品
						
						mConfirmFlow.Amount = ExtFunc.round(mConfirmFlow.Price * mConfirmFlow.Qty, 2);  //商品金额
						
						/**判断是否存在子菜*/
						if(flow.PackageDetails ==null){
							flow.PackageDetails = new ArrayList<SaleFlow>();
						}
						mConfirmFlow.flag = BillNo;
						mConfirmFlow.printNo=menuitem.printNo;
						mConfirmFlow.position=(int) BillNo;
						mConfirmFlow.itemSpecName="";
						mConfirmFlow.RowNo = ++tempRowNo;
						flow.PackageDetails.add(mConfirmFlow);

					}catch(Exception e){
						// A component that cannot be read shows a dialog and rethrows, so the
						// whole add stops before anything is written to the database or
						// mListSaleFlow.
						e.printStackTrace();
						showMessageDialog("套餐明细无法获取，请确认套餐明细菜品是否停售");
						throw e;
					}
				}
			}else{
				flow.type = 0;// 单品
			}
			Log.i("OrderActivity", "------addItemToSaleFlow------");
            // The parent is inserted first and its children after; mListSaleFlow holds only the
            // parent, with the children reachable through PackageDetails.
            DbSQLite.addSaleFlow(flow); 	// 将商品 插入到数据库流水表	
            mListSaleFlow.add(flow);
			//子菜插入到数据库
			if(flow.packageType.equals("1")){//是套餐
				//套餐子菜为空
				if(flow.PackageDetails ==null){
					// PackageDetails stays null only when the package has no detail rows; the
					// parent has already been stored at that point.
					showMessageDialog("套餐子菜为空");
				} 
				else if(flow.PackageDetails.size()>0){
				  for(SaleFlow mSaleFlow:flow.PackageDetails){
					  DbSQLite.addSaleFlow(mSaleFlow); 	// 将套餐明细 插入到数据库流水表
				  }
				}
			}
			
			// The half-price count is raised only after the row is stored and only while the
			// promotion is in range, so calculatePrice sees it on the next add.
			if(mPromotion != null){
				int promotionsModeType =0;
				try
				{
					promotionsModeType = Integer.parseInt(mPromotion.ModeType);

				}
				catch (NumberFormatException e) {
					e.printStackTrace();
				}
				if(promotionsModeType == PromotionsEvenHalfPrice){// 每满第2份半价
					// 判断是否存在key，如果存在，数量加一

					if( promotionRange(mBillInfo, mPromotion)){// 在促销范围内
						if (!evenHalfNumber.containsKey(mItem.Id))
						{
							// First add for the item stores 1; later adds increment the existing
							// count.
							evenHalfNumber.put(mItem.Id,1);
						}
						else
						{
							int evenHalfFalg = evenHalfNumber.get(mItem.Id);
							evenHalfNumber.put(mItem.Id,++evenHalfFalg);
						}
					}
					
					
				}
			}

			//数据变更
			changeData();
					
		}catch(Exception e){
			e.printStackTrace();
			throw e; 
		}
	}


	/**
	 * Entry point for adding one unit of an item: the discount type is decided first because
	 * saleItemOperation uses it to find an existing cart row with the same type.
	 */
	protected void addItemOperation(Item mItem, Promotion mPromotion, String actName, double SalePrice)
	{
		int discountType;

		PosEnumDiscountType postype;
		postype = getDiscountType(mPromotion, SalePrice);
		discountType = postype.getValue();
		saleItemOperation(mItem, mPromotion, discountType, actName, SalePrice);

    }

	/**
	 * 具体的菜品操作，查询方式，更新方式，促销类型 
	 */
	private void saleItemOperation(Item mItem, Promotion mPromotion, int discountType, String actName, double SalePrice)
	{

		// Each call adds or bumps exactly one unit.
		double qty = 1d;// 默认为1

		// The second discount type is always 0 in these lookups.
		int discountType2 = 0;

		// Half-price adds never merge: each unit becomes its own row, so the alternating full and
		// half prices stay on separate rows.
		if(discountType == this.PromotionsEvenHalfPrice){
			// 优惠类型为 半价，每次都作为新的一条加入
			SaleFlow flow = new SaleFlow();
			calculatePrice(mItem, SalePrice, flow, mPromotion);

			try
			{
				addItemToSaleFlow(mItem, flow, flow.Price, actName, SalePrice, qty, mPromotion);
			}
			catch (Exception e1) {
				e1.printStackTrace();
			}

		}else{// discountType != 半价

			// True only when a promotion is given and the bill is within its range.
			boolean isFull = mPromotion != null && promotionRange(mBillInfo, mPromotion);//判断是否符合当前促销的范围

			SaleFlow flow = new SaleFlow();
			
			
		  //查询购物车中相同的数据
			
			try
			{
				if("0".equals(mItem.ItemType)){
					// Finds an existing cart row by item, spec name, discount types, whether the
					// list price is zero, and the package marker "0" or "1"; if the query throws,
					// flow stays the empty SaleFlow created above, which the branches below treat
					// as not found when its ItemId is not positive.
					flow = DbSQLite.querySaleFlowById(mItem.Id, actName, discountType, discountType2,mItem.SalePrice==0,"0");
				}else{
					flow = DbSQLite.querySaleFlowById(mItem.Id, actName, discountType, discountType2,mItem.SalePrice==0,"1");
				}
			
			}catch(Exception e){
				e.printStackTrace();
				
			}

			long oldFlag = flow.flag;//购物车中相同商品的标识
		
			SaleFlow getFlow = new SaleFlow();
			
			int promotionsModeType =0;
			if(mPromotion != null){
				// This parse is not guarded, but getDiscountType has already parsed ModeType the
				// same way and would have thrown first on a non-numeric value.
				promotionsModeType = Integer.parseInt(mPromotion.ModeType);
				if(promotionsModeType == PromotionsToofer && isFull){
					try
					{
						//查询赠送的菜品
						getFlow = DbSQLite.querySaleFlowById(mItem.Id, actName, oldFlag, PromotionsToofer, 0, true);

					}
					catch (Exception e1)
					{
						e1.printStackTrace();
					}
				}
			}
			
			if(promotionsModeType == PromotionsToofer){
				if (isFull)
				{
					// Both the paid and the gift row exist: each gets one more unit and is written
					// back, and the gift row stays at price 0.
					if (flow.ItemId > 0 && getFlow.ItemId > 0)	//判断 在购物车中已经存在的商品进行修改
					{
						addSaleFlow(flow);
						try
						{
							//更新非赠送的商品
							DbSQLite.updateSaleFlow(flow, flow.flag, flow.DiscountType.getValue(), false);
						}
						catch (Exception e1)
						{
							e1.printStackTrace();
						}
						addSaleFlow(getFlow);
						try
						{
							//更新赠送的商品
							DbSQLite.updateSaleFlow(getFlow, oldFlag, PromotionsToofer, true);
						}
						catch (Exception e1)
						{
							e1.printStackTrace();
						}
						//原商品ID相同更新最新的商品状态，对赠送菜品进行更新
						for(SaleFlow chosenFlow:mListSaleFlow)//遍历已购物里的商品
						{
							if (chosenFlow.ItemId == flow.ItemId && chosenFlow.flag == flow.flag)
							{
								if(chosenFlow.Price != 0){//不是赠送的
									addSaleFlow(chosenFlow);
								}

							}
							
							if(chosenFlow.ItemId == getFlow.ItemId && chosenFlow.flag == oldFlag)
							{
								if(chosenFlow.Price == 0){//赠送的
									addSaleFlow(chosenFlow);
								}
								
							}
						}

						changeData();
					}
					else//购物车中不存在，加入商品及赠送的商品
					{
						// Not in the cart: the paid row is added first and then a gift row at 0.
						// If the paid add fails, the method returns so no gift is added without a
						// paid row.
						SaleFlow chosenFlow = new SaleFlow();
						calculatePrice(mItem, SalePrice, chosenFlow, mPromotion);
						try
						{
							addItemToSaleFlow(mItem, chosenFlow, chosenFlow.Price, actName, SalePrice, qty, mPromotion);
						}
						catch (Exception e)
						{
							e.printStackTrace();
							return;
						}
						SaleFlow mChosenFlow = new SaleFlow();
						// addItemToSaleFlow does not set DiscountType, so the gift label set here
						// is kept.
						mChosenFlow.DiscountType=PosEnumDiscountType.PromotionsToofer;
						mChosenFlow.Price = 0d;//赠送的商品;
						try
						{
							addItemToSaleFlow(mItem, mChosenFlow, 0d, actName, SalePrice, qty, mPromotion);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}

					}
				}
				else// !IsFull
				{
					// Gift promotion out of range: an existing row just gains a unit, and the last
					// update argument tells the database whether that row is free.
					if (flow.ItemId > 0)
					{
						addSaleFlow(flow);
						try
						{
							DbSQLite.updateSaleFlow(flow, flow.flag, flow.DiscountType.getValue(), flow.Price == 0);
						}
						catch (Exception e1)
						{
							e1.printStackTrace();
						}
						//原商品ID相同更新最新的商品状态
						for(SaleFlow mSaleFlow : mListSaleFlow)
						{
							if (mSaleFlow.ItemId == flow.ItemId && mSaleFlow.flag == flow.flag && mSaleFlow.Price!=0)//不是赠送的
							{
								addSaleFlow(mSaleFlow);
							}
						}

						changeData();
					}
					else	
					{
						SaleFlow mChosenFlow = new SaleFlow();

						calculatePrice(mItem, SalePrice, mChosenFlow, mPromotion);
						try
						{
							addItemToSaleFlow(mItem, mChosenFlow, mChosenFlow.Price, actName, SalePrice, qty, mPromotion);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}

			}else{

				if (flow.ItemId > 0)	//判断 在购物车中已经存在的商品进行修改
				{
					// add数量,重新计算金额
					if("1".equals(flow.packageType)){//流水单已存在，并且是套餐
						int pos = 0;
						Boolean is_cz = false;
						for(int i=0;i<mListSaleFlow.size();i++){
							// Reset on every pass, so after the loop is_cz is true only if the
							// loop stopped on a mergeable row.
							is_cz = false;
							if(mListSaleFlow.get(i).ItemId==flow.ItemId){
								is_cz = true;
								ArrayList<SaleFlow> listPackageDetail = new ArrayList<>();
								try {
									DbSQLite.getPackageList(listPackageDetail, mListSaleFlow.get(i).flag, 2);
								} catch (Exception e) {
									e.printStackTrace();
								}
								// 子菜带有口味或加料的套餐不合并
								for(SaleFlow j:listPackageDetail){
									if((!TextUtils.isEmpty(j.FlavorsIds)&&(!"null".equals(j.FlavorsIds)))||(!TextUtils.isEmpty(j.ingredient)&&(!"null".equals(j.ingredient)))){
										is_cz = false;
										break;
									}
								}
								if(is_cz){
									pos = i;
									break;
								}
							}
						}

						//将新的套餐增加到购物车里
						if(!is_cz){
							SaleFlow chosenFlow = new SaleFlow();
							calculatePrice(mItem, SalePrice, chosenFlow, mPromotion);

							try
							{
								addItemToSaleFlow(mItem, chosenFlow, chosenFlow.Price, actName, SalePrice, 1, mPromotion);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}else{
							// Merging: the parent gains a unit and is written back, then each
							// in-memory child is rescaled to the parent's new quantity and updated
							// under the parent's flag.
							SaleFlow saleFlow = mListSaleFlow.get(pos);
							addSaleFlow(saleFlow);
							try
							{
								DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag, saleFlow.DiscountType.getValue(), false);
							}
							catch (Exception e1)
							{
								e1.printStackTrace();
							}

							for(SaleFlow mSaleFlow: saleFlow.PackageDetails){
								// Example: the parent goes from 1 to 2, so a child with quantity 1
								// becomes (1 / 1) * 2 = 2.
								addPackageSale(saleFlow.Qty,mSaleFlow);
								try
								{
									DbSQLite.updateSaleFlow(mSaleFlow, saleFlow.flag);
								}
								catch (Exception e1)
								{
									e1.printStackTrace();
								}
							}
							changeData();
						}
					}else{
						// Single item: one more unit on the found row, then the same increment on
						// the matching rows in mListSaleFlow.
						addSaleFlow(flow);
						try
						{
							// 添加商品 并更新
							DbSQLite.updateSaleFlow(flow, flow.flag);
						}
						catch (Exception e1)
						{
							e1.printStackTrace();
						}

						//原商品ID相同更新最新的商品状态
						for(SaleFlow chosenFlow:mListSaleFlow)//遍历已购物里的商品
						{
							if (chosenFlow.ItemId == flow.ItemId && chosenFlow.flag == flow.flag)
							{
								addSaleFlow(chosenFlow);
							}
						}

						changeData();
					}


				}
				else
				{
					//购物车中不存在该商品，将该商品加载到购物车里
					SaleFlow chosenFlow = new SaleFlow();
					calculatePrice(mItem, SalePrice, chosenFlow, mPromotion);
					try
					{
						addItemToSaleFlow(mItem, chosenFlow, chosenFlow.Price, actName, SalePrice, qty, mPromotion);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}

		}

	}
	/**
	 * 根据促销活动与会员信息确定折扣方式
	 */
	private PosEnumDiscountType getDiscountType(Promotion mPromotion, double SalePrice)
	{
		// Decides the discount type used to find cart rows, following the same rules as
		// calculatePrice but using the original SalePrice; returns None when there is no promotion
		// and no member rate.
		PosEnumDiscountType discountType;
		if(mPromotion != null){
			discountType = PosEnumDiscountType.None; //为无折扣
			// Parsed without a guard: a non-numeric ModeType throws NumberFormatException out of
			// this method and out of addItemOperation.
			int promotionsModeType = Integer.parseInt(mPromotion.ModeType);
			// Without a member rate, this starting value is what the special or discount price is
			// compared against, so the promotion type is chosen.
			double priceMember = 100000.3d;
			if(promotionsModeType == PromotionsSpecPrice){// 特价
				//规则：原价;会员折扣;特价 三者取最低
				if( !promotionRange(mBillInfo, mPromotion)){// 不在促销范围内
					if (mBillInfo.MemberInfo.MemberId != 0 && mBillInfo.MemberInfo.DiscountRate < 100)
					{
						discountType = PosEnumDiscountType.MemberPrice;
					}
					else
					{
						discountType = PosEnumDiscountType.None;
					}

				}else{ //在促销范围内，进行促销判断

					if (mBillInfo.MemberInfo.MemberId != 0 && mBillInfo.MemberInfo.DiscountRate < 100)
					{
						priceMember = ExtFunc.round(SalePrice * mBillInfo.MemberInfo.DiscountRate  * 0.01f, 2);
					}
					double specialPrice = 1;
					try
					{
						/**特价 */
						specialPrice = Double.parseDouble(mPromotion.SpecialPrice);
						if(specialPrice < priceMember){
							discountType = PosEnumDiscountType.PromotionsSpecPrice;
						}else{
							discountType = PosEnumDiscountType.MemberPrice;
						}
					}
					catch (NumberFormatException e)
					{
						// A bad special price leaves the type at None and shows a dialog.
						e.printStackTrace();
						showMessageDialog("Promotion.SpecialPrice--NumberFormatException");
					}
				}
			}else if(promotionsModeType == PromotionsSpecDiscount){//折扣百分比 Discount
				//规则：原价*折扣百分比  &  会员折扣    取最低

				if( !promotionRange(mBillInfo, mPromotion)){// 不在促销范围内
					if (mBillInfo.MemberInfo.MemberId != 0 && mBillInfo.MemberInfo.DiscountRate < 100)
					{
						discountType = PosEnumDiscountType.MemberPrice;
					}
					else
					{
						discountType = PosEnumDiscountType.None;
					}

				}else{ //在促销范围内，进行促销判断
					int discount;
					try
					{
						/**折扣值 */
						discount = Integer.parseInt(mPromotion.Discount);
						double discountPrice = SalePrice * (double)discount / 100;

						if (mBillInfo.MemberInfo.MemberId != 0 && mBillInfo.MemberInfo.DiscountRate < 100)
						{
							priceMember = ExtFunc.round(SalePrice * mBillInfo.MemberInfo.DiscountRate  * 0.01f, 2);
						}
						// 取最低
						if(discountPrice < priceMember){
							discountType = PosEnumDiscountType.PromotionsSpecDiscount;
						}else{
							discountType = PosEnumDiscountType.MemberPrice;
						}
					}
					catch (NumberFormatException e)
					{
						e.printStackTrace();
						showMessageDialog("Promotion.Discount--NumberFormatException");
					}
				}
			}else if(promotionsModeType == PromotionsToofer){//赠送
				//规则：有会员折扣时取会员价，否则为赠送

				if( !promotionRange(mBillInfo, mPromotion)){// 不在促销范围内
					if (mBillInfo.MemberInfo.MemberId != 0 && mBillInfo.MemberInfo.DiscountRate < 100)
					{
						discountType = PosEnumDiscountType.MemberPrice;
					}
					else
					{
						discountType = PosEnumDiscountType.None;
					}
				}else{ //在促销范围内，进行促销判断

					if (mBillInfo.MemberInfo.MemberId != 0 && mBillInfo.MemberInfo.DiscountRate < 100)
					{
						discountType = PosEnumDiscountType.MemberPrice;
					}
					else
					{
						discountType = PosEnumDiscountType.PromotionsToofer;
					}
					
				}

			}else if(promotionsModeType == PromotionsEvenHalfPrice){//每满第2份半价
				if( !promotionRange(mBillInfo, mPromotion)){// 不在促销范围内
					if (mBillInfo.MemberInfo.MemberId != 0 && mBillInfo.MemberInfo.DiscountRate < 100)
					{
						discountType = PosEnumDiscountType.MemberPrice;
					}
					else
					{
						discountType = PosEnumDiscountType.None;
					}
				}else{ //在促销范围内
					discountType = PosEnumDiscountType.PromotionsEvenHalfPrice;
				}
			}else if(promotionsModeType == PosEnumDiscountType.MemberPrice.getValue()){//会员价

				discountType = PosEnumDiscountType.MemberPrice;

			}else{
				discountType = PosEnumDiscountType.None; //为无折扣
			}
		}else{
			if (mBillInfo.MemberInfo.MemberId != 0 && mBillInfo.MemberInfo.DiscountRate < 100)
			{
				discountType = PosEnumDiscountType.MemberPrice;
			}
			else
			{
				discountType = PosEnumDiscountType.None;
			}
		}
		

		return discountType;
	}
	//购物车中已存在的商品数量加一（退货时减一）
	private void addSaleFlow(SaleFlow flow)
	{
		if (mBillInfo.SaleWay == PosEnumSellWay.RETURN)
		{
			flow.Qty = flow.Qty - 1;
			
			flow.Amount = flow.Price * flow.Qty;//计算总价

		}
		else
		{
			flow.Qty = flow.Qty + 1;
			
			flow.Amount = flow.Price * flow.Qty;//计算总价

		}
		
		flow.FlavorAddAmount = 0d;
		flow.IngredientAmount = 0d;
	}
	/**
	 * 套餐数量变化后，按比例调整子菜的数量和金额
	 * @param product 套餐变化后的数量
	 * @param flow 套餐子菜
     */
	private void addPackageSale(double product,SaleFlow flow){
		if (mBillInfo.SaleWay == PosEnumSellWay.RETURN)
		{
			// Return example: the parent goes from -1 to -2, so a child with quantity -2 becomes
			// (-2 / -1) * -2 = -4.
			flow.Qty =(flow.Qty/(product+1))*product;
			flow.FlavorAddAmount =(flow.FlavorAddAmount/(product+1))*product;
			flow.IngredientAmount =(flow.IngredientAmount/(product+1))*product;

			// Ingredient quantities and money are scaled the same way, and the stored ingredient
			// string is rebuilt from the list so both stay in step.
			if(!TextUtils.isEmpty(flow.ingredient)&&(!"null".equals(flow.ingredient))){
				if(flow.IngredientList!=null){
					for(Ingredient ingredient:flow.IngredientList){
                        ingredient.Qty=(ingredient.Qty/(product+1))*product;
                        ingredient.Money=ingredient.Qty*ingredient.Price;
					}
					flow.ingredient=IngredientUtils.getIngredientString(flow.IngredientList);
				}

			}
		}
		else
		{
			// Sale example: the parent goes from 2 to 3, so a child with quantity 4 (2 per
			// package) becomes (4 / 2) * 3 = 6.
			flow.Qty =(flow.Qty/(product-1))*product;
			flow.FlavorAddAmount =(flow.FlavorAddAmount/(product-1))*product;
			flow.IngredientAmount =(flow.IngredientAmount/(product-1))*product;

			if(!TextUtils.isEmpty(flow.ingredient)&&(!"null".equals(flow.ingredient))){
				if(flow.IngredientList!=null){
					for(Ingredient ingredient:flow.IngredientList){
						ingredient.Qty=(ingredient.Qty/(product-1))*product;
						ingredient.Money=ingredient.Qty*ingredient.Price;
					}
					flow.ingredient=IngredientUtils.getIngredientString(flow.IngredientList);
				}

			}

		}

	}
	
	/**
	 * 数据关联
	 */
	protected void changeData(){
		// Rebuilds myListSaleFlow from scratch; it is cleared first so repeated calls do not
		// duplicate rows.
		int size = 0;
		myListSaleFlow.clear();
		size = mListSaleFlow.size();
		for(int i = 0; i < size; i++){
			SaleFlow flow = mListSaleFlow.get(i);
			SaleFlow mItem = new SaleFlow();
			changeSaleFlow(mItem,flow);
			// position is the index in mListSaleFlow, and package children get their parent's
			// index, so every display row of a package points back to the same cart row.
			mItem.position=i;
			if(flow.PackageDetails != null){//套餐
				mItem.type = 1;
				mItem.packageType="1";
				myListSaleFlow.add(mItem);	
				for(int j = 0; j < flow.PackageDetails.size(); j++){
					SaleFlow childFlow = flow.PackageDetails.get(j);
					SaleFlow childItem = new SaleFlow();
					changeSaleFlow(childItem,childFlow);
                    childItem.type = 0;
                    childItem.packageType="2";
					childItem.position=i;
					// Children show an Amount of 0 in the display list; the package total stays on
					// the parent row.
					childItem.Amount=0d;
					myListSaleFlow.add(childItem);
				}
			}else{
				// A row without PackageDetails always shows as a single item: a nonzero type is
				// forced to 0, and either way the copy is added.
				if(flow.type != 0){//如果不是单品
					mItem.type = 0;//单品
					myListSaleFlow.add(mItem);
				}else
                {
					myListSaleFlow.add(mItem);
				}
			}
		}

	}

	protected void changeSaleFlow(SaleFlow mItem, SaleFlow flow){

		// The copy is shallow: FlavorList is shared with the source, while PackageDetails and
		// IngredientList are not copied, so changeData adds children as separate rows.
		copySaleFlowFields(mItem,flow);

	}
	
	
	 /**
		 * 商品关联
		 * @param mItem
		 * @param flow
		 */
		private void copySaleFlowFields(SaleFlow mItem, SaleFlow flow) {
			mItem.Amount = flow.Amount;
			mItem.BakDiscountType = flow.BakDiscountType;
			mItem.BakDiscountType2 = flow.BakDiscountType2;
			mItem.BakFlavorAddAmount = flow.BakFlavorAddAmount;
			mItem.BakSaleMoney = flow.BakSaleMoney;
			mItem.BakSaleMoney2 = flow.BakSaleMoney2;
			mItem.BakSalePrice = flow.BakSalePrice;
			mItem.BakSalePrice2 = flow.BakSalePrice2;
			mItem.BillNo = flow.BillNo;
			mItem.CategoryId = flow.CategoryId;
			mItem.CurrentReturnQty = flow.CurrentReturnQty;
			mItem.DataFlag = flow.DataFlag;
			mItem.DiscountPrice = flow.DiscountPrice;
			mItem.DiscountType = flow.DiscountType;
			mItem.DeductType = flow.DeductType;
			mItem.DeductValue = flow.DeductValue;
			mItem.FlavorsIds = flow.FlavorsIds;
			mItem.FlavorAddAmount = flow.FlavorAddAmount;
			mItem.FlavorList = flow.FlavorList;
			mItem.flag = flow.flag;
			mItem.hexId = flow.hexId;
			mItem.hexItemId = flow.hexItemId;
			mItem.ItemId = flow.ItemId;
			mItem.ItemCode = flow.ItemCode;
			mItem.ItemName = flow.ItemName;
			mItem.itemSpecName = flow.itemSpecName;
			mItem.isEstimateCleared = flow.isEstimateCleared;
			mItem.isLabelPrint = flow.isLabelPrint;
			mItem.ischangePrice =flow.ischangePrice;
			mItem.isDiscounted = flow.isDiscounted;
			mItem.isFetch = flow.isFetch;
			mItem.isPrint = flow.isPrint;
			mItem.isPrintKitBill=flow.isPrintKitBill;
			mItem.num = flow.num;
			mItem.OriginalPrice = flow.OriginalPrice;
			mItem.Price = flow.Price;
			mItem.Pic=flow.Pic;
			mItem.PackageDetailsTotalPrice = flow.PackageDetailsTotalPrice;
			mItem.PackageSaleFlowId = flow.PackageSaleFlowId;
			mItem.packageItemId=flow.packageItemId;
			mItem.printNo=flow.printNo;
			mItem.packageType=flow.packageType;
			mItem.position=flow.position;
			mItem.Qty = flow.Qty;
			mItem.ReturnQty = flow.ReturnQty;
			mItem.RowNo = flow.RowNo;
			mItem.SalesmanAmt = flow.SalesmanAmt;
			mItem.SalesmanId = flow.SalesmanId;
			mItem.SalesmanCode = flow.SalesmanCode;
			mItem.time = flow.time;
			mItem.type = flow.type;
			mItem.Weighted=flow.Weighted;
			mItem.ingredient = flow.ingredient;
			mItem.IngredientAmount = flow.IngredientAmount;
			mItem.BakIngredientAmount = flow.BakIngredientAmount;
		}
	  
	 /**
		 * 促销类型 赠送 是否可用
		 * @return
		 */
		protected boolean promotionTooferUse(Promotion mPromotion){
			// True only for a gift promotion whose range matches the bill; a missing promotion or
			// an unparsable ModeType gives false.
			if(mPromotion != null){
				int promotionsModeType =0;
				try
				{
					promotionsModeType = Integer.parseInt(mPromotion.ModeType);

				}
				catch (NumberFormatException e) {
					e.printStackTrace();
				}
				if(promotionsModeType == PromotionsToofer){
					return promotionRange(mBillInfo, mPromotion);
				}
			}
			return false;

		}
		
	/**
	 * 无促销活动的销售
	 * @param mBillInfo
	 * @param flow
	 * @param price
	 */
	private void noPromotionPrice(BillInfo mBillInfo, SaleFlow flow, double price){
		// The parameter shadows the static bill. Example: price 20 at rate 85 gives 20 * 85 *
		// 0.01f, rounded by ExtFunc.round to two places as 17.0.
		if (mBillInfo.MemberInfo.MemberId != 0 && mBillInfo.MemberInfo.DiscountRate < 100)
		{
			double priceMember = ExtFunc.round(price * mBillInfo.MemberInfo.DiscountRate * 0.01f, 2);
			price = priceMember;
			flow.DiscountType = PosEnumDiscountType.MemberPrice;
		}
		else
		{
			flow.DiscountType = PosEnumDiscountType.None;
		}
		flow.Price = price;
	}
	
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

}
