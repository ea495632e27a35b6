package com.taltetro.cloud.pos.activity;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.Promotion;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.enumEntity.PosEnumDiscountType;
import com.taltetro.cloud.pos.util.ExtFunc;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows a bill and reprices its sale rows from member rates and item promotions.
 */
public class BillDetailActivity extends BluetoothPrintActivity implements
		View.OnClickListener {

	private BillInfo billInfo;
	private ArrayList<SaleFlow> saleFlowList;

	@SuppressLint("HandlerLeak")
	private Handler mHandler;

	private BillInfo memberBillInfo;

	/**
	 * Reprices every row of saleFlowList in memory and through DbSQLite, then tells mHandler that
	 * it is done. Rows can be added, split or removed along the way.
	 */
	private void updateSaleMoney() {
		// With no rows, message 1997 is sent instead of 2000 and nothing is repriced.
		if (saleFlowList.size() == 0) {
			Message msg = new Message();
			msg.what = 1997;
			mHandler.sendMessage(msg);
			return;
		}
		// Counts rows seen per ItemCode in this pass. An odd count (1st, 3rd, ...) marks a
		// full-price row, and an even count marks the half-price one.
		Map<String, Integer> halfFoodNum = new HashMap<String, Integer>();//买半算的商品 记录总数量
		// size is read once, so rows that addSendSaleFlow appends during this pass are not visited
		// again here.
		for (int i = 0, size = saleFlowList.size(); i < size; i++) {
			SaleFlow sale = saleFlowList.get(i);
			// 套餐子类或者赠送就跳过
			if ("2".equals(sale.packageType) || "3".equals(sale.packageType) ||
					sale.DiscountType.getValue() == PosEnumDiscountType.PosPresent.getValue()){
				continue;
			}
			// 是否为赠送
			boolean isSend = sale.Price == 0;

			int type = sale.DiscountType.getValue();

			Promotion mPromotion = null;
			try {
				mPromotion = DbSQLite.queryPromotionCode(sale.ItemId);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Stays 0 when there is no promotion or ModeType does not parse.
			int modeType = 0;
			try {
				if (null != mPromotion) {
					modeType = Integer.parseInt(mPromotion.ModeType);
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			// 如果有会员，会员优先
			try {
				// Without a member id, or with a rate outside 0..100, the row is priced as
				// non-member.
				if (billInfo.MemberInfo.MemberId != 0
						&& (billInfo.MemberInfo.DiscountRate >= 0 && billInfo.MemberInfo.DiscountRate <= 100)) {
					// Member price comes from the original price, not the current one, rounded to
					// 2 places. For example, 25.00 at rate 88 gives 22.00. The 0.01f float
					// constant can add tiny error that the rounding absorbs.
					double memberPrice = ExtFunc.round(sale.OriginalPrice
							* billInfo.MemberInfo.DiscountRate * 0.01f, 2);
					// 如果是全额打折
					if (modeType == PosEnumDiscountType.PromotionsToofer
							.getValue()) {
						// 如果这笔聚合，单品促销范围都包含此商品
						if (promotionRange(billInfo, mPromotion)) {

							// 如果会员单，也在范围内
							if (promotionRange(memberBillInfo, mPromotion)) {
								// 已经是赠送的商品，不需要改变促销打折
								if (sale.Price == 0.0
										&& sale.DiscountType.getValue() == PosEnumDiscountType.PromotionsToofer
										.getValue()) {

									// A row already free under this promotion is left unchanged.
									continue;
								}
								updateMemberSaleFlow(sale, memberPrice, isSend);

							} else {
								// 如果不在范围内，全部回到单品会员
								updateMemberSaleFlow(sale, memberPrice, isSend);

								// 添加赠送
								addSendSaleFlow(sale);

							}

						} else {
							// 如果聚合，单品都不在范围内，判断会员是否在范围内
							if (promotionRange(memberBillInfo, mPromotion)) {
								// 如果是已经赠送的商品 删除掉
								if (sale.Price == 0.0
										&& sale.DiscountType.getValue() == PosEnumDiscountType.PromotionsToofer
										.getValue()) {

									DbSQLite.deleteSaleFlow(sale.ItemId,
											sale.flag,
											sale.DiscountType.getValue(),
											sale.Price == 0.0);

									// 删除掉产品
									saleFlowList.remove(i);
									// 数量减少
									i--;
									// The list was shortened under the cursor, so stepping i and
									// the cached size back keeps the next row at the same index
									// and the end bound correct.
									size--;
								} else {
									updateMemberSaleFlow(sale, memberPrice,
											isSend);
								}

							} else {
								// 两个范围都不在
								updateMemberSaleFlow(sale, memberPrice, isSend);
							}

						}
						// 如果是第二份半价
					} else if (modeType == PosEnumDiscountType.PromotionsEvenHalfPrice
							.getValue()) {
						int halfNum = 0;
						if (halfFoodNum.containsKey(sale.ItemCode)) {
							halfNum = halfFoodNum.get(sale.ItemCode);
							halfNum++;
							halfFoodNum.put(sale.ItemCode, halfNum);
						} else {
							halfNum = 1;
							halfFoodNum.put(sale.ItemCode, halfNum);
						}

						// 如果这笔聚合，单品促销范围都包含次商品
						if (promotionRange(billInfo, mPromotion)) {

							// 如果会员单，也在范围内
							if (promotionRange(memberBillInfo, mPromotion)) {
								// 判读当前单数
								if (halfNum % 2 == 1) {
									// Only odd-numbered rows get the member price here; even rows
									// keep their half price.
									updateMemberSaleFlow(sale, memberPrice,
											isSend);

								}

							} else {
								// 如果不在范围内，全部回到单品会员
								if (!"Y".equals(sale.Weighted)) {
									// 原聚合单数量大于1份，改造多份半价的数据，分开半价和非半半价的商品
									if (sale.Qty > 1) {
										// 加入新的非半价的商品
										for (int j = 0; j < sale.Qty - 1; j++) {
											// Splits a non-weighted multi-unit row into single
											// units. Qty 3 adds two full-price copies and keeps
											// this row at Qty 1. A fractional Qty such as 2.5 also
											// adds two copies.
											addAllPriceSale(sale, true);
										}
										sale.Qty = 1.0;

										updateMemberSaleFlow(sale, memberPrice,
												isSend);

									} else {
										updateMemberSaleFlow(sale, memberPrice,
												isSend);
									}
								} else {
									updateMemberSaleFlow(sale, memberPrice,
											isSend);
								}
							}

						} else {
							// 如果聚合，第二份半价不在范围内，判断会员是否在范围内
							if (promotionRange(memberBillInfo, mPromotion)) {
								// 判读当前单数
								if (halfNum % 2 == 1) {
									updateMemberSaleFlow(sale, memberPrice,
											isSend);

								} else {
									// 改成第一份价格
									changeHalfForFormer(sale);

								}

							} else {
								// 两个范围都不在
								updateMemberSaleFlow(sale, memberPrice, isSend);
							}

						}
					} else if (modeType == PosEnumDiscountType.PromotionsSpecPrice
							.getValue()) {
						// 如果是指定金额
						double specPrice;
						if (promotionRange(billInfo, mPromotion)) {
							try {
								specPrice = Double
										.parseDouble(mPromotion.SpecialPrice);
							} catch (NumberFormatException e) {
								// An unparseable special price becomes a very large value, so the
								// member price almost always wins below.
								specPrice = 1000000;
								e.printStackTrace();
							}
							// 会员价 <= 指定价，使用会员价
							if (memberPrice <= specPrice) {
								updateMemberSaleFlow(sale, memberPrice, isSend);
							} else {
								// 会员价 > 指定价，使用指定价
								updateSpecPriceSaleFlow(sale, specPrice, isSend);
							}

						} else {
							updateMemberSaleFlow(sale, memberPrice, isSend);
						}
					} else if (modeType == PosEnumDiscountType.PromotionsSpecDiscount
							.getValue()) {
						// 如果是折扣
						double discount;
						if (promotionRange(billInfo, mPromotion)) {
							try {
								discount = Double.parseDouble(mPromotion.Discount);
							} catch (NumberFormatException e) {
								e.printStackTrace();
								// An unparseable discount means 100 percent, which is the original
								// price.
								discount = 100;
							}
							// 折扣价
							double afterPrice = sale.OriginalPrice * discount
									* 0.01f;
							// 会员价 <= 折扣价，使用会员价
							if (memberPrice <= afterPrice) {
								updateMemberSaleFlow(sale, memberPrice, isSend);
							} else {
								// 会员价 > 折扣价，使用折扣价
								sale.Price = afterPrice;
								sale.Amount = sale.Price * sale.Qty;
								// The previous type is read before it is overwritten and passed to
								// updateSaleFlow with the new state.
								int discountType = sale.DiscountType.getValue();
								sale.DiscountType = PosEnumDiscountType.PromotionsSpecDiscount;
								try {
									DbSQLite.updateSaleFlow(sale, sale.flag,
											discountType, isSend);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

						} else {
							updateMemberSaleFlow(sale, memberPrice, isSend);
						}

					} else {
						// 如果单品改价
						if (type == PosEnumDiscountType.ChangePriceOne
								.getValue()) {
							// A manual price change is kept unless the member price is not higher.
							if (memberPrice <= sale.Price) {
								updateMemberSaleFlow(sale, memberPrice, isSend);
							}
						} else if (type == PosEnumDiscountType.DiscountOne
								.getValue()) {
							if (memberPrice <= sale.Price) {
								updateMemberSaleFlow(sale, memberPrice, isSend);
							}
						} else {
							updateMemberSaleFlow(sale, memberPrice, isSend);

						}

						// Package children take the parent's discount type and are saved one by
						// one.
						if ("1".equals(sale.packageType)
								&& sale.PackageDetails != null) {
							for (SaleFlow saleFlow : sale.PackageDetails) {
								saleFlow.Price = saleFlow.Price
										* billInfo.MemberInfo.DiscountRate * 0.01f;
								saleFlow.Amount = saleFlow.Price * saleFlow.Qty;
								saleFlow.DiscountType = sale.DiscountType;
								DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag);
							}
						}

					}

					continue;

				} else {
					// 如果是全额打折
					if (modeType == PosEnumDiscountType.PromotionsToofer
							.getValue()) {
						// 如果这笔聚合，单品促销范围都包含此商品
						if (promotionRange(billInfo, mPromotion)) {

							// 单品会员也在范围内
							if (promotionRange(memberBillInfo, mPromotion)) {
								// 已经是赠送的商品，不需要改变促销打折
								if (sale.Price == 0.0
										&& sale.DiscountType.getValue() == PosEnumDiscountType.PromotionsToofer
										.getValue()) {
									continue;
								}
								updateTooferSaleFlow(sale, isSend);

							} else {
								// 单品会员不在范围内，全部回到原价
								// 单品价格为0并且是全额打折，不需要变
								if (sale.Price != 0.0
										|| sale.DiscountType.getValue() != PosEnumDiscountType.PromotionsToofer
										.getValue()) {
									updateTooferSaleFlow(sale, isSend);
								}

								// 添加赠送
								addSendSaleFlow(sale);

							}

						} else {
							// 如果聚合，单品都不在范围内，判断单品会员是否在范围内
							if (promotionRange(memberBillInfo, mPromotion)) {
								// 如果是已经赠送的商品 删除掉
								if (sale.Price == 0.0
										&& sale.DiscountType.getValue() == PosEnumDiscountType.PromotionsToofer
										.getValue()) {

									DbSQLite.deleteSaleFlow(sale.ItemId,
											sale.flag,
											sale.DiscountType.getValue(),
											sale.Price == 0.0);

									// 删除掉产品
									saleFlowList.remove(i);
									// 数量减少
									i--;
									// Same removal rule as the member branch: i and size step back
									// together so no row is skipped after remove(i).
									size--;
								} else {
									updateNoneSaleFlow(sale, isSend);
								}

							} else {
								// 两个范围都不在
								updateNoneSaleFlow(sale, isSend);
							}

						}
						// 如果是第二份半价
					} else if (modeType == PosEnumDiscountType.PromotionsEvenHalfPrice
							.getValue()) {
						int halfNum = 0;
						if (halfFoodNum.containsKey(sale.ItemCode)) {
							halfNum = halfFoodNum.get(sale.ItemCode);
							halfNum++;
							halfFoodNum.put(sale.ItemCode, halfNum);
						} else {
							halfNum = 1;
							halfFoodNum.put(sale.ItemCode, halfNum);
						}

						// 如果这笔聚合，单品促销范围都包含次商品
						if (promotionRange(billInfo, mPromotion)) {

							// 如果会员单，也在范围内
							if (promotionRange(memberBillInfo, mPromotion)) {
								// 判读当前单数
								if (halfNum % 2 == 1) {
									// 改成原价
									sale.Price = sale.OriginalPrice;
									sale.Amount = sale.Price * sale.Qty;
									int discountType = sale.DiscountType
											.getValue();
									sale.DiscountType = PosEnumDiscountType.PromotionsEvenHalfPrice;
									DbSQLite.updateSaleFlow(sale, sale.flag,
											discountType, isSend);
								}

							} else {
								// 如果不在范围内，恢复原价
								if (!"Y".equals(sale.Weighted)) {
									// 原聚合单数量大于1份，改造多份半价的数据，分开半价和非半价的商品
									if (sale.Qty > 1) {
										// 加入新的非半价的商品
										for (int j = 0; j < sale.Qty - 1; j++) {
											addAllPriceSale(sale, false);
										}

									}
									// Qty becomes 1 even when it was 1 or less, and the split
									// copies carry the rest.
									sale.Qty = 1.0;
									// 改成原价
									sale.Price = sale.OriginalPrice;
									sale.Amount = sale.Price * sale.Qty;
									int discountType = sale.DiscountType
											.getValue();
									sale.DiscountType = PosEnumDiscountType.PromotionsEvenHalfPrice;
									DbSQLite.updateSaleFlow(sale, sale.flag,
											discountType, isSend);

								} else { // 如果是计重商品
									// 恢复到原价
									sale.Price = sale.OriginalPrice;
									sale.Amount = sale.Price * sale.Qty;
									int discountType = sale.DiscountType
											.getValue();
									sale.DiscountType = PosEnumDiscountType.PromotionsEvenHalfPrice;
									DbSQLite.updateSaleFlow(sale, sale.flag,
											discountType, isSend);
								}
							}

						} else {
							// 如果聚合，第二份半价不在范围内，判断会员是否在范围内
							if (promotionRange(memberBillInfo, mPromotion)) {
								// 判读当前单数
								if (halfNum % 2 == 1) {
									// A non-weighted full-price row is reset to a single unit
									// before its original price is restored.
									if (!"Y".equals(sale.Weighted)) {
										sale.Qty = 1.0;
									}
									updateNoneSaleFlow(sale, isSend);

								} else {
									// 改成第一份价格
									changeHalfForFormer(sale);

								}
							} else {
								// 两个范围都不在
								updateNoneSaleFlow(sale, isSend);
							}

						}
					} else if (modeType == PosEnumDiscountType.PromotionsSpecPrice
							.getValue()) {
						if (promotionRange(billInfo, mPromotion)) {
							// 如果是指定金额
							double specPrice;
							try {
								specPrice = Double
										.parseDouble(mPromotion.SpecialPrice);
								// If parsing fails this call is skipped. The price stays, the
								// amount is recomputed and the row is still marked as special
								// price.
								updateSpecPriceSaleFlow(sale, specPrice, isSend);
							} catch (NumberFormatException e) {
								e.printStackTrace();
								sale.Amount = sale.Price * sale.Qty;
								int discountType = sale.DiscountType.getValue();
								sale.DiscountType = PosEnumDiscountType.PromotionsSpecPrice;
								DbSQLite.updateSaleFlow(sale, sale.flag,
										discountType, isSend);
							}
						} else {
							updateNoneSaleFlow(sale, isSend);
						}
					} else if (modeType == PosEnumDiscountType.PromotionsSpecDiscount
							.getValue()) {
						if (promotionRange(billInfo, mPromotion)) {
							// 如果是折扣
							double discount;
							try {
								discount = Double.parseDouble(mPromotion.Discount);
							} catch (NumberFormatException e) {
								e.printStackTrace();
								discount = 100;
							}
							sale.Price = sale.OriginalPrice * discount * 0.01f;
							sale.Amount = sale.Price * sale.Qty;
							int discountType = sale.DiscountType.getValue();
							sale.DiscountType = PosEnumDiscountType.PromotionsSpecDiscount;
							DbSQLite.updateSaleFlow(sale, sale.flag,
									discountType, isSend);
						} else {
							updateNoneSaleFlow(sale, isSend);
						}
					} else {
						updateNoneSaleFlow(sale, isSend);

						// Package children go back to their original price and take the parent's
						// type.
						if ("1".equals(sale.packageType)
								&& sale.PackageDetails != null) {
							for (SaleFlow saleFlow : sale.PackageDetails) {
								saleFlow.Price = saleFlow.OriginalPrice;
								saleFlow.Amount = saleFlow.Price * saleFlow.Qty;
								saleFlow.DiscountType = sale.DiscountType;
								DbSQLite.updateSaleFlow(saleFlow, saleFlow.flag);
							}
						}
					}
				}
			} catch (Exception e) {
				// A failure on one row abandons only that row; the loop goes on with the next.
				e.printStackTrace();
			}
		}

		// Second pass over the live list. For even-half-price items in the bill range but outside
		// the member range, every second row of an ItemCode becomes half price. With three rows of
		// one code, the 2nd is changed and the 1st and 3rd keep full price.
		Map<String, Integer> evenHalfMap = new HashMap<String, Integer>();
		for (int i = 0; i < saleFlowList.size(); i++) {
			SaleFlow sale = saleFlowList.get(i);

			Promotion mPromotion = null;
			try {
				mPromotion = DbSQLite.queryPromotionCode(sale.ItemId);
			} catch (Exception e) {
				e.printStackTrace();
			}

			int modeType = 0;
			if (null != mPromotion) {
				try {
					modeType = Integer.parseInt(mPromotion.ModeType);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			// 如果是第二份半价，并且这笔在范围内，单品会员不在范围内
			if (modeType == PosEnumDiscountType.PromotionsEvenHalfPrice
					.getValue()) {
				if (promotionRange(billInfo, mPromotion)
						&& !promotionRange(memberBillInfo, mPromotion)) {
					if (!evenHalfMap.containsKey(sale.ItemCode)) {
						evenHalfMap.put(sale.ItemCode, 1);
					} else {
						int num = evenHalfMap.get(sale.ItemCode);
						if (num % 2 == 1) {
							// 改成第二份半价
							changeFormerForHalf(sale);

						}
						evenHalfMap.put(sale.ItemCode, ++num);
					}
				}

			}
		}
		// Sent only after both passes have finished.
		Message msg = new Message();
		msg.what = 2000;
		mHandler.sendMessage(msg);
	}

	/**
	 * Sets the member price and amount, marks the row MemberPrice and saves it with its previous
	 * type. A save failure is only logged.
	 */
	private void updateMemberSaleFlow(SaleFlow sale, double memberPrice,
									  boolean isSend) {
		sale.Price = memberPrice;
		sale.Amount = sale.Qty * memberPrice;
		int discountType = sale.DiscountType.getValue();
		sale.DiscountType = PosEnumDiscountType.MemberPrice;

		try {
			DbSQLite.updateSaleFlow(sale, sale.flag, discountType, isSend);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Restores the original price, clears the discount type and saves the row.
	 */
	private void updateNoneSaleFlow(SaleFlow sale, boolean isSend) {
		sale.Price = sale.OriginalPrice;
		sale.Amount = sale.Price * sale.Qty;
		int discountType = sale.DiscountType.getValue();
		sale.DiscountType = PosEnumDiscountType.None;
		try {
			DbSQLite.updateSaleFlow(sale, sale.flag, discountType, isSend);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Restores the original price but marks the row PromotionsToofer. The free copy is a separate
	 * row.
	 */
	private void updateTooferSaleFlow(SaleFlow sale, boolean isSend) {
		sale.Price = sale.OriginalPrice;
		sale.Amount = sale.Price * sale.Qty;
		int discountType = sale.DiscountType.getValue();
		sale.DiscountType = PosEnumDiscountType.PromotionsToofer;
		try {
			DbSQLite.updateSaleFlow(sale, sale.flag, discountType, isSend);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sets the given special price and recomputes the amount from Qty.
	 */
	private void updateSpecPriceSaleFlow(SaleFlow sale, double specPrice,
										 boolean isSend) {
		sale.Price = specPrice;
		sale.Amount = sale.Price * sale.Qty;
		int discountType = sale.DiscountType.getValue();
		sale.DiscountType = PosEnumDiscountType.PromotionsSpecPrice;
		try {
			DbSQLite.updateSaleFlow(sale, sale.flag, discountType, isSend);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Appends a zero-price PromotionsToofer copy of the row with the same Qty, with flavors and
	 * ingredients cleared.
	 */
	private void addSendSaleFlow(SaleFlow sale) {
		SaleFlow returnSale = new SaleFlow();
		int sum = 0;
		try {
			// On failure RowNo stays 0.
			sum = DbSQLite.querySaleFlowQty(sale.BillNo, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		returnSale.Amount = 0;
		returnSale.BakDiscountType = sale.BakDiscountType;
		returnSale.BakDiscountType2 = sale.BakDiscountType2;
		returnSale.BakFlavorAddAmount = sale.BakFlavorAddAmount;
		returnSale.BakSaleMoney = sale.BakSaleMoney;
		returnSale.BakSaleMoney2 = sale.BakSaleMoney2;
		returnSale.BakSalePrice = sale.BakSalePrice;
		returnSale.BakSalePrice2 = sale.BakSalePrice2;
		returnSale.BillNo = sale.BillNo;
		returnSale.CategoryId = sale.CategoryId;
		returnSale.CurrentReturnQty = sale.CurrentReturnQty;
		returnSale.DataFlag = sale.DataFlag;
		returnSale.DiscountType = PosEnumDiscountType.PromotionsToofer;
		returnSale.DeductType = sale.DeductType;
		returnSale.DeductValue = sale.DeductValue;
		returnSale.FlavorsIds = "";
		returnSale.FlavorAddAmount = 0;
		returnSale.FlavorList = null;
		returnSale.flag = sale.flag;
		returnSale.hexId = sale.hexId;
		returnSale.hexItemId = sale.hexItemId;
		returnSale.ItemId = sale.ItemId;
		returnSale.ItemCode = sale.ItemCode;
		returnSale.ItemName = sale.ItemName;
		returnSale.itemSpecName = sale.itemSpecName;
		returnSale.isEstimateCleared = sale.isEstimateCleared;
		returnSale.isLabelPrint = sale.isLabelPrint;
		returnSale.ischangePrice = sale.ischangePrice;
		returnSale.isDiscounted = sale.isDiscounted;
		returnSale.isFetch = sale.isFetch;
		returnSale.isPrint = sale.isPrint;
		returnSale.isPrintKitBill = sale.isPrintKitBill;
		returnSale.num = sale.num;
		returnSale.OriginalPrice = sale.OriginalPrice;
		returnSale.Price = 0;
		returnSale.Pic = sale.Pic;
		returnSale.PackageDetailsTotalPrice = sale.PackageDetailsTotalPrice;
		returnSale.PackageSaleFlowId = sale.PackageSaleFlowId;
		returnSale.packageItemId = sale.packageItemId;
		returnSale.printNo = sale.printNo;
		returnSale.packageType = sale.packageType;
		returnSale.position = sale.position;
		returnSale.Qty = sale.Qty;
		returnSale.ReturnQty = sale.ReturnQty;
		returnSale.RowNo = sum;
		// 更新销售提成成员
		returnSale.SalesmanAmt = sale.SalesmanAmt;
		returnSale.SalesmanId = sale.SalesmanId;
		returnSale.SalesmanCode = sale.SalesmanCode;
		returnSale.time = sale.time;
		returnSale.type = sale.type;

		returnSale.ingredient = "";
		returnSale.IngredientAmount = 0.0;
		returnSale.BakIngredientAmount = 0.0;

		// Added to the in-memory list before the insert, so the list keeps the row even if the
		// insert fails.
		saleFlowList.add(returnSale);
		try {
			DbSQLite.addSaleFlow(returnSale);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
