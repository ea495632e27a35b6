/*
 * Searches products by keyword and adds a picked one to the current order, using OrderActivity's
 * myListSaleFlow, calculatePrice, addItemToSaleFlow, addItemOperation and promotionTooferUse. A
 * search from the Enter key or from a history label runs searchItem, then posts HAS_GET_SEARCH or
 * NOT_GET_SEARCH to the handler. The handler switches between the result list and the history
 * panel and, for typed terms, records the term and reloads up to 20 history labels. Picking a
 * result branches on spec and weighted products, may open ItemSpecDialog or WeightDialog, and
 * finishes with RESULT_OK once lines are added; cancel finishes with no result set.
 */
package com.taltetro.cloud.pos.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.taltetro.cloud.pos.adapter.SearchItemAdapter;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.dialog.ItemSpecDialog;
import com.taltetro.cloud.pos.dialog.WeightDialog;
import com.taltetro.cloud.pos.entity.Item;
import com.taltetro.cloud.pos.entity.ItemDisplay;
import com.taltetro.cloud.pos.entity.Promotion;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.entity.SpecItemDisplay;
import com.taltetro.cloud.pos.enumEntity.EnumSheetType;
import com.taltetro.cloud.pos.enumEntity.PosEnumDiscountType;
import com.taltetro.cloud.pos.util.ButtonUtil;
import com.taltetro.cloud.pos.view.LabelsView;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 搜索菜品的界面
 */
public class SearchActivity extends OrderActivity implements View.OnClickListener {

	private Context mContext = this;
	private RelativeLayout rl_cancel;
	private RelativeLayout rl_clear;
	private RelativeLayout rl_search_result;
	private RelativeLayout rl_history_search;
	private RelativeLayout activity_search;
	private EditText et_food_search;
	private LabelsView labelsView; // 关键字展示
	private ListView lv_item_search; // 搜索Item列表
	private SearchItemAdapter searchItemAdapter;
	/**
	 * Message codes sent by the search runnables and matched on msg.what in handleMessage.
	 */
	private final int HAS_GET_SEARCH = 999;
	private final int NOT_GET_SEARCH = 1000;

	// 搜索后的商品集合
	private ArrayList<ItemDisplay> itemDisplayList = new ArrayList<ItemDisplay>();

	// 搜索记录集合
	private ArrayList<String> labelList = new ArrayList<String>();
	/**
	 * Holds at most the first 20 entries of labelList; this is the list labelsView shows and the
	 * clear button empties.
	 */
	private ArrayList<String> label20List = new ArrayList<String>();

	private ItemSpecDialog itemSpecDialog = null;

	/**
	 * Marks a search started from a history label rather than from typed input.
	 */
	private boolean isNoInput = false;

	/**
	 * Maps each ItemCode already in myListSaleFlow to its summed absolute Qty, built once in
	 * initData; selection only checks whether a code is present.
	 */
	private Map<String, Double> itemNumMap = new HashMap<String, Double>();

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case HAS_GET_SEARCH:
					if (msg.obj != null) {
						rl_history_search.setVisibility(View.GONE);
						rl_search_result.setVisibility(View.VISIBLE);
						searchItemAdapter.notifyDataSetChanged();
						if (!isNoInput) {
							// Only typed terms are stored. History is then reloaded and capped at
							// 20 labels, even if getRecentSearches returns more.
							DbSQLite.addRecordData(msg.obj.toString());
							labelList = DbSQLite.getRecentSearches();
							label20List.clear();
							for (int i = 0; i < labelList.size() && i < 20; i++) {
								label20List.add(labelList.get(i));
							}
							if (label20List != null && label20List.size() > 0) {
								labelsView.setLabels(label20List);
							}
						} else {
							// For a label click the term came from stored history, so instead of
							// recording it again the soft keyboard is hidden, but only when a
							// focused view can supply a window token.
							if (getCurrentFocus() != null) {
								InputMethodManager imm = (InputMethodManager) mContext
										.getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(getCurrentFocus()
										.getWindowToken(),
										InputMethodManager.HIDE_NOT_ALWAYS);
							}
						}
					}
					break;
				case NOT_GET_SEARCH:
					if (msg.obj != null) {
						// With no hits, the history panel and clear button are shown with a toast,
						// and a typed term is still recorded, so searches without results also
						// enter history.
						rl_search_result.setVisibility(View.GONE);
						rl_history_search.setVisibility(View.VISIBLE);
						rl_clear.setVisibility(View.VISIBLE);
						Toast.makeText(mContext, "没有对应的菜品", Toast.LENGTH_SHORT)
								.show();
						if (!isNoInput) {
							DbSQLite.addRecordData(msg.obj.toString());
							labelList = DbSQLite.getRecentSearches();
							label20List.clear();
							for (int i = 0; i < labelList.size() && i < 20; i++) {
								label20List.add(labelList.get(i));
							}
							if (label20List != null && label20List.size() > 0) {
								labelsView.setLabels(label20List);
							}
						} else {
							if (getCurrentFocus() != null) {
								InputMethodManager imm = (InputMethodManager) mContext
										.getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(getCurrentFocus()
										.getWindowToken(),
										InputMethodManager.HIDE_NOT_ALWAYS);
							}
						}
					}
					break;
				default:
					break;
			}
			// Reset runs after every message, so a label click affects only the result message
			// that follows it.
			isNoInput = false;
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: initData creates searchItemAdapter, which clickListener then dereferences
		// to set onItemSelectListener; swapping the two would throw a NullPointerException.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		initView();

		initData();

		clickListener();

	}

	private void initView() {
		rl_cancel = (RelativeLayout) findViewById(R.id.rl_cancel);
		rl_clear = (RelativeLayout) findViewById(R.id.rl_clear);
		rl_search_result = (RelativeLayout) findViewById(R.id.rl_search_result);
		rl_history_search = (RelativeLayout) findViewById(R.id.rl_history_search);
		activity_search = (RelativeLayout) findViewById(R.id.activity_search);
		et_food_search = (EditText) findViewById(R.id.et_food_search);
		lv_item_search = (ListView) findViewById(R.id.lv_item_search);

		labelsView = (LabelsView) findViewById(R.id.labels);

		// Focuses the search box at start so the keyboard appears with the screen.
		showSoftInputFromWindow(SearchActivity.this, et_food_search);
	}

	private void initData() {
		labelList = DbSQLite.getRecentSearches();

		// Caps history at 20 labels; when there are none, the clear button is hidden and
		// labelsView gets no labels.
		for (int i = 0; i < labelList.size() && i < 20; i++) {
			label20List.add(labelList.get(i));
		}

		if (label20List != null && label20List.size() > 0) {
			labelsView.setLabels(label20List);
		} else {
			rl_clear.setVisibility(View.GONE);
		}

		searchItemAdapter = new SearchItemAdapter(this, itemDisplayList);
		lv_item_search.setAdapter(searchItemAdapter);

		// Example: flows for code A with Qty 2 and -1 give A = 3.0, because Math.abs makes
		// negative quantities add rather than cancel.
		itemNumMap.clear();
		for (SaleFlow sale : myListSaleFlow) {
			if (itemNumMap.containsKey(sale.ItemCode)) {
				double itemCodeNum = itemNumMap.get(sale.ItemCode);
				itemCodeNum += Math.abs(sale.Qty);
				itemNumMap.put(sale.ItemCode, itemCodeNum);
			} else {
				itemNumMap.put(sale.ItemCode, Math.abs(sale.Qty));
			}
		}

	}

	private void clickListener() {
		rl_cancel.setOnClickListener(this);
		rl_clear.setOnClickListener(this);

		et_food_search.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// onKey fires for both down and up events; only an Enter ACTION_DOWN with
				// non-blank trimmed text starts a search, and none runs when
				// ButtonUtil.isFastDoubleClick returns true.
				if (!ButtonUtil.isFastDoubleClick()) {
					if (keyCode == KeyEvent.KEYCODE_ENTER
							&& event.getAction() == KeyEvent.ACTION_DOWN) {// 判断是否是“回车键”
						final String searchContent = et_food_search.getText()
								.toString().trim();
						if (!TextUtils.isEmpty(searchContent)) {
							// The lookup runs on the main thread, because it refills the list the
							// adapter shows. Views are only touched in handler, with the search
							// term carried in msg.obj.
							Runnable search = new Runnable() {
								public void run() {
									boolean hasGetSearch = searchItem(searchContent);
									if (hasGetSearch) {
										Message msg = new Message();
										msg.what = HAS_GET_SEARCH;
										msg.obj = searchContent;
										handler.sendMessage(msg);
									} else {
										Message msg = new Message();
										msg.what = NOT_GET_SEARCH;
										msg.obj = searchContent;
										handler.sendMessage(msg);
									}
								};
							};
							runOnUiThread(search);
						}
					}
				}
				// Returning false leaves the key event unconsumed, so the EditText still applies
				// its default handling.
				return false;
			}
		});

		searchItemAdapter.onItemSelectListener = new SearchItemAdapter.OnItemSelectListener() {

			/**
			 * 1、获取对应的商品信息 ：1.1如果是规格商品弹出规格设置dialog 1.2如果是普通商品，则直接判断是否能设置为称重商品，若是则弹出称重
			 * Dialog 2、添加商品
			 */
			@Override
			public void onSelect(int position, View view) {
				// Each pick loads the Item, its spec record and any promotion. A non-null
				// SpecItemDisplay routes through ItemSpecDialog; otherwise the product is priced
				// from model.SalePrice directly. Any exception here is only logged, and the screen
				// stays open.
				final ItemDisplay itemDisplay = itemDisplayList.get(position);
				try {
					// 找出对应商品
					final Item model = DbSQLite.getItem(itemDisplay.ItemId);
					// 判断是否是规格商品
					SpecItemDisplay specItemDisplay = DbSQLite
							.getItemSpec(itemDisplay.ItemId);
					// The spec dialog gets 80% of the root layout's width and 30% of its height.
					final int width = (int) (activity_search.getWidth() * 0.8);
					final int height = (int) (activity_search.getHeight() * 0.3);
					// 查找商品的优惠信息
					final Promotion promotion = DbSQLite
							.queryPromotionCode(model.Id);

					// 规格商品
					if (specItemDisplay != null) {
						itemSpecDialog = new ItemSpecDialog(SearchActivity.this,
								width, height, model,
								specItemDisplay.itemId, view);

						itemSpecDialog.show();

						if (itemSpecDialog != null) {
							// The listener is assigned in the same main-thread step as show(), so
							// it is in place before any selection made in the dialog.
							itemSpecDialog.specSelectListener = new ItemSpecDialog.SpecSelectListener() {

								@Override
								public void onSelect(Item model,
													 double originalPrice, String specName, View view) {
									try {
										// 称重商品
										if ("Y".equals(model.Weighted)) {
											final SaleFlow saleFlow = new SaleFlow();
											calculatePrice(model, originalPrice,
													saleFlow, promotion);
											SaleFlow sale = saleFlow;

											// Dividing back out gives the weight dialog about 82%
											// of the root width and 36% of its height; for
											// example, a 1000 x 2000 root gives 800 x 600 for the
											// spec dialog and roughly 820 x 720 here after int
											// truncation.
											int mHeight = (int) (height / 0.3 * 0.36);
											int mWidth = (int) (width / 0.8 * 0.82);

											final WeightDialog weightDialog = new WeightDialog(
													mContext, mWidth, mHeight,
													model, saleFlow.Price, view,
													originalPrice);
											weightDialog.show();
											weightDialog.weightListener = new WeightDialog.WeightListener() {

												@Override
												public void select(Item model,
																   double saleFlowPrice, double qty,
																   View view, double originalPrice) {
													try {
														addItemToSaleFlow(model,
																sale, saleFlowPrice,
																specName,
																originalPrice, qty,
																promotion);
													} catch (Exception e) {
														e.printStackTrace();
														return;
													}
													// When promotionTooferUse is true, a second line
													// with price 0, DiscountType PromotionsToofer and
													// the same quantity follows the main line; a failure
													// adding the main line returns before this and
													// before finishForResult.
													if (promotionTooferUse(promotion)) {
														SaleFlow flow = new SaleFlow();
														flow.DiscountType =
																PosEnumDiscountType.PromotionsToofer;
														try {
															addItemToSaleFlow(
																	model,
																	flow,
																	0,
																	specName,
																	originalPrice,
																	qty,
																	promotion);
														} catch (Exception e) {
															e.printStackTrace();
															return;
														}
													}

													finishForResult(true);

												}
											};
										} else {
											// Non-weighted items already in the order go to
											// addItemOperation. New ones get a fresh SaleFlow
											// priced by calculatePrice with quantity 1, plus the
											// same zero-price PromotionsToofer line when that
											// applies.
											if (itemNumMap
													.containsKey(model.ItemCode)) {
												// 调用通用添加方法
												addItemOperation(model,
														promotion, specName,
														originalPrice);
											} else {
												final SaleFlow saleFlow = new SaleFlow();
												// 计算折扣价格
												calculatePrice(model,
														originalPrice, saleFlow,
														promotion);
												// 添加商品
												try {
													addItemToSaleFlow(model,
															saleFlow,
															saleFlow.Price,
															specName,
															originalPrice, 1,
															promotion);
												} catch (Exception e) {
													e.printStackTrace();
													return;
												}
												// 如果有优惠，则多加一条优惠条目
												if (promotionTooferUse(promotion)) {
													SaleFlow flow = new SaleFlow();
													flow.DiscountType =
															PosEnumDiscountType.PromotionsToofer;
													try {
														addItemToSaleFlow(
																model,
																flow,
																0,
																specName,
																originalPrice,
																1,
																promotion);
													} catch (Exception e) {
														e.printStackTrace();
														return;
													}
												}

											}
											// Runs after addItemOperation too; in the new-item
											// path a failed main add returns early and skips it.
											finishForResult(true);
										}

									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							};
						}

					} else {
						// 如果是普通商品直接判断是否是称重商品，若是则弹出称重Dialog，不是则直接添加进订单
						if ("Y".equals(model.Weighted)) {

							int mHeight = (int) (height / 0.3 * 0.36);
							int mWidth = (int) (width / 0.8 * 0.82);

							final SaleFlow saleFlow = new SaleFlow();
							// Products without a spec use model.SalePrice both as the base for
							// calculatePrice and as the original price passed on.
							calculatePrice(model, model.SalePrice, saleFlow,
									promotion);
							SaleFlow sale = saleFlow;
							final WeightDialog weightDialog = new WeightDialog(
									mContext, mWidth, mHeight, model,
									saleFlow.Price, view, model.SalePrice);
							weightDialog.show();
							weightDialog.weightListener = new WeightDialog.WeightListener() {

								@Override
								public void select(Item model,
												   double saleFlowPrice, double qty, View view,
												   double originalPrice) {
									try {
										addItemToSaleFlow(model, sale,
												saleFlowPrice, "", originalPrice,
												qty, promotion);
									} catch (Exception e) {
										e.printStackTrace();
										return;
									}
									if (promotionTooferUse(promotion)) {
										SaleFlow flow = new SaleFlow();
										flow.DiscountType =
												PosEnumDiscountType.PromotionsToofer;
										try {
											// Unlike the main add, a failure adding this extra
											// line is only logged, and finishForResult still runs.
											addItemToSaleFlow(model, flow, 0, "",
													model.SalePrice, qty,
													promotion);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
									finishForResult(true);

								}
							};
						} else {
							if (itemNumMap.containsKey(model.ItemCode)) {
								// 调用通用添加方法
								addItemOperation(model, promotion, "",
										model.SalePrice);
							} else {
								final SaleFlow saleFlow = new SaleFlow();
								// 计算折扣价格
								calculatePrice(model, model.SalePrice, saleFlow,
										promotion);
								// 添加商品
								try {
									addItemToSaleFlow(model, saleFlow,
											saleFlow.Price, "", model.SalePrice,
											1, promotion);
								} catch (Exception e) {
									e.printStackTrace();
									return;
								}

								// 如果有优惠，则多加一条优惠条目
								if (promotionTooferUse(promotion)) {
									SaleFlow flow = new SaleFlow();
									flow.DiscountType =
											PosEnumDiscountType.PromotionsToofer;
									try {
										addItemToSaleFlow(model, flow, 0, "",
												model.SalePrice, 1, promotion);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
							finishForResult(true);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		};

		labelsView.setOnLabelClickListener(new LabelsView.OnLabelClickListener() {

			@Override
			public void onLabelClick(View label, final String labelText,
									 final int position) {
				// A history label fills the search box and sets isNoInput, then runs the same
				// search path as Enter, without the blank-text or double-click checks.
				et_food_search.setText(labelText);
				et_food_search.setSelection(labelText.length());
				isNoInput = true;
				Runnable search = new Runnable() {
					public void run() {
						boolean hasGetSearch = searchItem(labelText);
						if (hasGetSearch) {
							Message msg = new Message();
							msg.what = HAS_GET_SEARCH;
							msg.obj = labelText;
							handler.sendMessage(msg);
						} else {
							Message msg = new Message();
							msg.what = NOT_GET_SEARCH;
							msg.obj = labelText;
							handler.sendMessage(msg);
						}
					};
				};
				runOnUiThread(search);
			}
		});
	}

	// 让editText获取焦点并弹出软键盘
	private void showSoftInputFromWindow(Activity activity, EditText editText) {
		editText.setFocusable(true);
		editText.setFocusableInTouchMode(true);
		editText.requestFocus();
		activity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.rl_cancel:
				finishForResult(false);
				break;
			case R.id.rl_clear:
				// Clearing empties the labels view, the in-memory list and the stored records
				// through DbSQLite.deleteRecordData, and hides the clear button.
				labelsView.setLabels(null);
				rl_clear.setVisibility(View.GONE);
				label20List.clear();

				DbSQLite.deleteRecordData();
				break;
			default:
				break;
		}

	}

	// 根据关键字搜索商品
	private boolean searchItem(String searchContent) {
		// Passes itemDisplayList, the list the adapter shows, to queryItemByString and reports a
		// hit when that list is non-empty afterwards; an exception is logged and counts as no hit.
		try {
			// 根据关键字搜索结果集合
			DbSQLite.queryItemByString(searchContent, itemDisplayList,
					EnumSheetType.SALE);
			if (itemDisplayList.size() > 0) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * A true argument sets RESULT_OK with an empty intent before finishing; false finishes without
	 * setting a result, so the caller receives Android's default RESULT_CANCELED.
	 */
	private void finishForResult(boolean hasSearch) {
		if (!hasSearch) {
			finish();
		} else {
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
