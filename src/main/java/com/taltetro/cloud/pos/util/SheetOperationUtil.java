/*
 * Runs sheet, stock, account-binding and member requests against the server, each on its own new
 * thread, and reports back through the Handler given to the constructor. Every request starts from
 * putProtocol, which adds app and session fields from CloudUtil, then adds its own fields and
 * calls HttpHelper.RequestWithReturn with REFRESHFLAG_FALSE. A non-null response leads to a result
 * message whose what code is mostly one of the constants below, while a null response sends
 * nothing from this class. A JSONException, or a member reply missing its parts, goes out as
 * EXCEPTION with the exception text. Requests run independently, so replies can reach the Handler
 * in any order.
 */
package com.taltetro.cloud.pos.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.taltetro.cloud.pos.config.OperatorBindAccount;
import com.taltetro.cloud.pos.entity.ItemDisplay;
import com.taltetro.cloud.pos.entity.MemberInfo;
import com.taltetro.cloud.rpos.mobile.BuildConfig;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理新增， 编辑单据的涉及网络的操作
 */
public class SheetOperationUtil {
	private static final String TAG = "SheetOperationUtil";

	/**
	 * Message.what codes for the caller's Handler; they only need to differ from each other and
	 * from any other codes that Handler handles.
	 */
	public static final int EXCEPTION              = 1403271128;
	public static final int SAVA_SHEET_DETAIL      = 1403271055;
	public static final int DELETE_SHEET_DETAIL    = 1403271539;
	public static final int GET_SHEET_DETAIL       = 1403271047;
	public static final int VERIFY_SHEET_DETAIL    = 1403271115;
	public static final int GET_SHEET_LIST		   = 1403281506;
	public static final int GET_STOCK_QTY		   = 1404011114;
	public static final int GET_STOCK_QTY_ONE	   = 1404011115;
	//日销售报表
	public static final int DAYSUM_REPORT          =1404161717;
	
	public static final int SALAROOM_REPORT            = 1404161705;	
	public static final int STOCKREMAIN_REPORT		   =1404161710;
	public static final int PAYMENT_REPORT			   = 1404141748;
	public static final int USER_BINDING_BIND		   = 1409201450;
	public static final int USER_BINDING_QUERY		   = 1409201413;
	
	public static final int GET_MEMBER_INFO		   = 1410211739;
	public static final int NewABlankSheet         =1408181630;
	public static final int VERIFY_CHECK_SHEET         =1408201018;
	/**
	 * Passed to HttpHelper as its refresh flag; every request in this class passes
	 * REFRESHFLAG_FALSE.
	 */
	public static final int REFRESHFLAG_TRUE = 0;
	public static final int REFRESHFLAG_FALSE = 1;
	private Context mContext;
	/**
	 * Read by putProtocol on each request, so each request carries the values CloudUtil returns at
	 * that moment.
	 */
	private final CloudUtil mUtil;
	/**
	 * Receives every result and error; messages are sent from worker threads and handled on the
	 * Handler's own thread.
	 */
	private final Handler outHandler;

	public SheetOperationUtil(Context context, Handler handler) {
		this.mContext = context;
		this.mUtil = new CloudUtil(mContext);
		this.outHandler = handler;
		if (BuildConfig.DEBUG)Log.d(TAG, "SheetOperationUtil");
	}

	/**
	 * 删除单据明细
	 */
	public void deleteSheetDetails(final long sheetId, final String deleteApi) {
		new Thread(new Runnable() {
			public void run() {
				try {
					JSONObject param = putProtocol();
					param.put("Id", sheetId);

					JSONObject res = HttpHelper.RequestWithReturn(mContext, deleteApi, param, outHandler, REFRESHFLAG_FALSE);
					if (null != res) {
						Message msg = outHandler.obtainMessage();
						msg.what = DELETE_SHEET_DETAIL;
						// The reply text is fixed and is not taken from the server response.
						String resMsg = "单据删除成功！";
						msg.obj = resMsg;
						outHandler.sendMessage(msg);
					}
				} catch (JSONException e) {
					handleException(e);
				}
			}
		}).start();
	}
 //商品库存数量
	public void getStockQty(final ArrayList<ItemDisplay> items, final long branchId) {
		// An empty list starts no thread and sends no message at all.
		if (!items.isEmpty()) {
			Thread queryThread = new Thread() {
				public void run() {
					try {
						JSONArray ItemIds = new JSONArray();
						// Maps each position in ItemIds back to its index in items, for example
						// selected items at indexes 1 and 3 give ItemIds of their two ids and
						// selectedIndex starting 1, 3.
						int[] selectedIndex = new int[items.size()];
						int i = 0, j = 0;
						for (ItemDisplay itemDisplay : items) {
							if (itemDisplay.isSelected) {
								// i only advances for selected items, so ItemIds is filled densely
								// from position 0.
								ItemIds.put(i, itemDisplay.ItemId);
								selectedIndex[i++] = j;
							}
							j++;
						}

						// make protocole. put param
						JSONObject param = putProtocol();
						param.put("BranchId", branchId);
						param.put("ItemIds", ItemIds);

						JSONObject res = HttpHelper.RequestWithReturn(mContext, "api/clientitems/stockqtyGet",
								param, outHandler, REFRESHFLAG_FALSE);
						if (null != res) {
							if (!res.isNull("Stocks")) {
								JSONArray Stocks = res.optJSONArray("Stocks");
								int size = Stocks.length();
								// Entry index in Stocks is looked up through selectedIndex, which
								// relies on the server returning stocks in the same order as
								// ItemIds.
								for (int index = 0; index < size; index ++) {
									JSONObject item = Stocks.optJSONObject(index);
									ItemDisplay display = items.get(selectedIndex[index]);	
								}								
							}
							// Sent for any non-null response, including one without a Stocks
							// array.
							outHandler.sendEmptyMessage(GET_STOCK_QTY);

						}
					} catch (JSONException e) {
						handleException(e);
					}
				}
			};
			queryThread.start();
		}
	}

	/**
	 * Queries one item; the reply carries the item as obj and its list position as arg1 so the
	 * handler can update that row, and the response body is not read here.
	 */
	public void getStockQtyAsync(final int position, final ItemDisplay item, final long branchId) {
		Thread queryThread = new Thread() {
			public void run() {
				try {
					JSONArray ItemIds = new JSONArray();
					ItemIds.put(0, item.ItemId);
					// make protocole. put param
					JSONObject param = putProtocol();
					param.put("BranchId", branchId);
					param.put("ItemIds", ItemIds);

					JSONObject res = HttpHelper.RequestWithReturn(mContext, "api/clientitems/stockqtyGet", param, outHandler, REFRESHFLAG_FALSE);
					if (null != res) {
						Message msg = outHandler.obtainMessage();
						msg.what = GET_STOCK_QTY_ONE;
						msg.obj = item;
						msg.arg1 = position;
						outHandler.sendMessage(msg);
					}
				 } catch (JSONException e) {
					 handleException(e);
				 }
				}
		    };
		 queryThread.start();
		}

	// 审核盘点单
	public void verifyCheckSheetDetails(final long sheetId, final String verifyCheckApi, final int modifiedCout) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					JSONObject param = putProtocol();
					param.put("Id", sheetId);
					param.put("ModifiedCount", modifiedCout);
					JSONObject res = HttpHelper.RequestWithReturn(mContext, verifyCheckApi, param,
							outHandler, REFRESHFLAG_FALSE);
					if (null != res) {

						// optInt gives 0 when SubCode is absent, and the optString helper gives an
						// empty message when Message is null or absent.
						int subCode = res.optInt("SubCode");
						String resMsg = optString(res, "Message");
						Message msg = outHandler.obtainMessage();
						msg.what = VERIFY_CHECK_SHEET;
						msg.arg1 = subCode;
						msg.obj = resMsg;
						outHandler.sendMessage(msg);
					}
				} catch (JSONException e) {
						handleException(e);
					}
				}
		});
		thread.start();
	}

	// 审核单据明细
	public void verifySheetDetails(final long sheetId, final String VerifyApi, final int modifedCout) {
		new Thread(new Runnable() {
			public void run() {
				try {
					JSONObject param = putProtocol();
					param.put("Id", sheetId);
					param.put("ModifiedCount", modifedCout);
					JSONObject res = HttpHelper.RequestWithReturn(mContext, VerifyApi, param,
							outHandler, REFRESHFLAG_FALSE);
					if (null != res) {
						Message msg = outHandler.obtainMessage();
						msg.what = VERIFY_SHEET_DETAIL;
						// The whole response object is handed to the handler, which must read the
						// result itself.
						msg.obj = res;
						outHandler.sendMessage(msg);
					}
				} catch (JSONException e) {
					handleException(e);
				}
			}
		}).start();
	}

	public void didUserBind(final OperatorBindAccount Account, final String bindApi, final String ValidateCode) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject param = putProtocol();
					// The account is sent as a nested object under the key Account, next to the
					// validation code.
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("BindAccount", Account.BindAccount);
					jsonObject.put("BindType", Account.BindType);
					param.put("Account", jsonObject);
					param.put("ValidateCode", ValidateCode);
					JSONObject res = HttpHelper.RequestWithReturn(mContext, bindApi, param, outHandler, REFRESHFLAG_FALSE);
					if (null != res) {
						Message msg = outHandler.obtainMessage();
						msg.what = USER_BINDING_BIND;
						msg.obj = "操作成功";
						outHandler.sendMessage(msg);
					}
				} catch(JSONException e) {
					handleException(e);
				}
			}
		}).start();
	}

	public void willUserBind(final String  bindedOperatorBindAccountApi, final ArrayList<OperatorBindAccount> bindedOperatorBindAccounts) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject param = putProtocol();
					JSONObject res = null;
					if (null != res) {
						JSONArray bindedAccounts = res.optJSONArray("Accounts");
						if (bindedAccounts != null) {
							for (int i = 0; i < bindedAccounts.length(); i++) {
								OperatorBindAccount bindedItem = new OperatorBindAccount();
								JSONObject item = bindedAccounts.optJSONObject(i);
								bindedItem.BindAccount = optString(item, "BindAccount");
								bindedItem.BindType =  optString(item, "BindType");
								bindedOperatorBindAccounts.add(bindedItem);
							}
							outHandler.sendEmptyMessage(USER_BINDING_QUERY);

						}
					}
				} catch(JSONException e) {
					handleException(e);
				}
			}
		}).start();
	}

	// 根据用户输入的会员号请求会员信息
	public void getMemberInfo(final String MemberNo, final String api, final MemberInfo member) {
		// Fills the caller's MemberInfo in place on the worker thread, then sends GET_MEMBER_INFO
		// with no payload, so the handler must read the same MemberInfo object.
		Thread queryThread = new Thread() {
			public void run() {
				try {
					JSONObject param = putProtocol();
					param.put("MemberCode", MemberNo);

					JSONObject memberGetResponse = HttpHelper.RequestWithReturn(mContext, api, param,
							outHandler, REFRESHFLAG_FALSE);
					if (null != memberGetResponse) {
						JSONObject categoryObj = memberGetResponse.optJSONObject("MemberCategory");
						JSONObject memberObj = memberGetResponse.optJSONObject("Member");
						// Both parts are required; if either is missing, the Failure string is
						// reported as EXCEPTION and member is left unchanged.
						if (categoryObj != null && memberObj != null) {
							member.hasPwd = memberObj.optBoolean("HasPassword");
							member.Id = memberObj.optLong("Id");
							member.Code = optString(memberObj, "Code");
							member.Name = optString(memberObj, "Name");
							member.Sex = optString(memberObj, "Sex");
							member.Birthday = optString(memberObj, "Birthday");
							// The discount rate always comes from the category, and the short cast
							// keeps only the low 16 bits of the int.
							member.DiscountRate = (short)categoryObj.optInt("DiscountRate");
							member.Phone = optString(memberObj, "Phone");
							member.Email = optString(memberObj, "Email");
							member.category.Id = categoryObj.optLong("Id");
							member.category.Name = optString(categoryObj, "Name");
							member.category.Code = optString(categoryObj, "Code");
							member.category.DiscountRate = (short)categoryObj.optInt("DiscountRate");
							member.category.IsCountScore = optString(categoryObj, "IsCountScore");
							member.category.Scheme = optString(categoryObj, "Scheme");
							member.AccountScore = memberObj.optInt("AccountScore");
							member.RemainScore = memberObj.optInt("RemainScore");
							member.isSaving = optString(categoryObj, "IsSaving");
							member.Status = memberObj.optString("Status");
							// optString returns the text null for a JSON null, which is mapped to
							// 0 here; an absent key yields an empty string and is stored as is.
							if (memberObj.optString("SavingRemainAmt").equals("null")){
								member.RemainAmt = "0";
							}else{
								member.RemainAmt= memberObj.optString("SavingRemainAmt");
							}
							outHandler.sendEmptyMessage(GET_MEMBER_INFO);
						}
						else {
							handleException(new Exception(mContext.getResources().getString(R.string.Failure)));
						}
					}
				} catch (JSONException e) {
					handleException(e);
				}
			}
		};
		queryThread.start();
	}
	//会员修改
	public void updateMemberInfo(final String api, final MemberInfo memberInfo) {
		Thread registerThread = new Thread() {
			public void run()  {
				try {
					JSONObject param = putProtocol();
					JSONObject member = new JSONObject();
					member.put("Id", memberInfo.Id);
					member.put("Code", memberInfo.Code);
					member.put("Name", memberInfo.Name);
					member.put("MemberCategoryId", memberInfo.category.Id);
					member.put("Sex", memberInfo.Sex);
					member.put("Birthday", memberInfo.Birthday);
					member.put("Phone", memberInfo.Phone);
					member.put("Email", memberInfo.Email);
					member.put("AccountScore", memberInfo.AccountScore);
					member.put("Status",memberInfo.Status);
					param.put("Member", member);

					JSONObject result = HttpHelper.RequestWithReturn(mContext, api, param,
							outHandler, REFRESHFLAG_FALSE);

					if (null != result) {
						// Uses what code 1000 with MemberId in arg1, Code in arg2 and the reply
						// message as obj; optInt gives 0 for a missing field.
						outHandler.sendMessage(outHandler.obtainMessage(1000, result.optInt("MemberId"),
								result.optInt("Code"), optString(result, "Message")));
					}
				} catch (JSONException e) {
					handleException(e);
				}
			}
		};
		registerThread.start();
	}


	private void handleException(Exception e) {
		// obj is e.toString(), so a plain Exception built from a message arrives as
		// java.lang.Exception followed by that message.
		outHandler.sendMessage(outHandler.obtainMessage(EXCEPTION, e.toString()));
	}

	/**
	 * Builds the protocol fields into a new object owned by the calling request, so fields from
	 * another request are never sent.
	 */
	private JSONObject putProtocol() throws JSONException {
		JSONObject param  = new JSONObject();
		param.put("AppName", mUtil.AppName());
		param.put("PKV", mUtil.PKV());
		param.put("TenantCode", mUtil.RequestTenantCode());
		param.put("SessionKey", mUtil.RequestSessionKey());
		return param;
	}
	private String optString(JSONObject obj, String mapKey) {
		// Both a JSON null and an absent key give an empty string, for example Name null becomes
		// empty and Name A stays A.
		String result = obj.isNull(mapKey) ? "" : obj.optString(mapKey);

		return (result);
	}
}
