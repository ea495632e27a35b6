/*
 * Downloads a point-of-sale store's reference data from the cloud API and replaces the local
 * SQLite copy: payments, item categories, items, flavors, member categories, operators, item
 * details, item specs, promotions, tables, table areas, ingredients, ingredient categories and
 * premium items. onDownload starts one background thread that calls the fourteen private download
 * methods in a fixed order and stops at the first one that returns false. Each method builds a
 * request with putProtocol, posts it through HttpHelper, checks that the reported Count matches
 * the list length, and writes rows through DbSQLite. Progress, errors and the final success text
 * all go to the caller's Handler, whose what codes are the public constants.
 */
package com.taltetro.cloud.pos.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.entity.Category;
import com.taltetro.cloud.pos.entity.Flavors;
import com.taltetro.cloud.pos.entity.Ingredient;
import com.taltetro.cloud.pos.entity.IngredientCategory;
import com.taltetro.cloud.pos.entity.Item;
import com.taltetro.cloud.pos.entity.ItemDetail;
import com.taltetro.cloud.pos.entity.MemberCategory;
import com.taltetro.cloud.pos.entity.Operator;
import com.taltetro.cloud.pos.entity.Payment;
import com.taltetro.cloud.pos.entity.PremiumItems;
import com.taltetro.cloud.pos.entity.Promotion;
import com.taltetro.cloud.pos.entity.SpecItemDisplay;
import com.taltetro.cloud.pos.entity.TableAreas;
import com.taltetro.cloud.pos.entity.TablesInfo;
import com.taltetro.cloud.rpos.mobile.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此类用来处理，从云端下载对应的商品分类信息和商品信息等
 */
public class DataDownLoadUtil {
	/**
	 * Used both to read string resources for progress and error texts and as the context passed to
	 * every HttpHelper request.
	 */
	private Context mContext;
	/**
	 * The caller's Handler, which receives every message from this class. Because the downloads
	 * run on a worker thread, this is the only channel back to the caller.
	 */
	private Handler mOutHandler;
	
	/**
	 * Sent once, with the localized success text as obj, and only after all fourteen downloads
	 * have returned true.
	 */
	public static final int MessageDownSuccess = 0;		// 数据下载成功
	/**
	 * Sent at the start of each step, with obj set to a step number from 1 to 14 followed by a
	 * localized label.
	 */
	public static final int MessageProgressMsg = 2;		// 线程提示消息
	/**
	 * Sent by handException, with obj set to the exception's toString text.
	 */
	public static final int MessageException = 3;		// 线程异常提示信息

	/**
	 * Supplies the app name, PKV, tenant code and session key that putProtocol adds to every
	 * request.
	 */
	private CloudUtil			mUtil;					// Application Utils

	public DataDownLoadUtil(Context context, Handler handler){
		mContext = context;
		mOutHandler = handler;
		mUtil = new CloudUtil(context);
	}
	
	/**
	 * Turns a missing key or an explicit JSON null into an empty string. On Android, a plain
	 * optString would return the four-letter text "null" for a JSON null, so the methods that call
	 * optString directly can store that text instead.
	 */
	private static String optString(JSONObject json,String key){ 
        if(json.isNull(key)){
        	return "";
        }
        return json.optString(key);
    }; 

	/**
	 * Each call starts a new thread. The synchronized modifier covers only the creation and start
	 * of that thread, not the download itself, so two calls made close together can run two
	 * downloads at the same time.
	 */
	public synchronized void  onDownload(){
		Thread mThread = new Thread(){
			public void run(){		
				// The && chain short-circuits. If, for example, downloadFlavors returns false, no
				// later step runs and no success message is sent. This order is also the order of
				// the step numbers shown in the progress messages.
				if(downloadPayments() && downloadItemCategory() && downloadItemInfo() && downloadFlavors() 
						&& downloadMemberCategories() && downloadOperators() && downloadItemDetail() 
						&& downloadCommoditySpec() && downloadPromotionType() && downloadTablesInfo()
						&& downloadTableAreas() && downloadIngredient() 
						&& downloadIngreCategory() && downloadPremiumItems()) {
					/*
					 * 全部下载成功以后
					 */
					Message msg = new Message();
					// No failure message is sent from here. A failed step has already sent a
					// MessageException if it threw; if it returned false because the response was
					// null, nothing is sent from this class.
					msg.what = MessageDownSuccess;
					String str = mContext.getResources().getString(R.string.download_success);
					msg.obj = str;
					mOutHandler.sendMessage(msg);
				}				
			}
		};
		mThread.start();
	}
	
	/****
	 * 下载支付方式
	 * @return
	 */
	private boolean downloadPayments(){
		// A single request with StartId 0 and RequestCount 50. There is no paging loop, so the
		// rows stored are whatever that one response holds.
		try{
			JSONObject param = new JSONObject();
			
			// 初始化列表的起始Id
			int startId = 0;
			
			Message msg = new Message();
			msg.what = MessageProgressMsg;
			msg.obj = "1." + mContext.getResources().getString(R.string.download_payment);
			mOutHandler.sendMessage(msg);
			Log.i("DataDownLoad.....", "1." + mContext.getResources().getString(R.string.download_payment));
			putProtocol(param);			// 添加对应的协议
			param.put("StartId", startId);
			param.put("RequestCount", 50);		// 一次下载50条。
			
			// A null result means no usable response. The method returns false before deleting
			// anything, so the existing payment rows stay in place.
			JSONObject json = HttpHelper.RequestWithReturn(mContext, "api/clientitem/payments", param, mOutHandler, 1);
			if(json == null)
				return false;
			
			Payment paymentMethod = null;
			// The table is cleared before the Count check, so if a mismatch throws below, the
			// payment table is left empty.
			DbSQLite.deletePayments();
			int count = json.optInt("Count", 0);
			// A Count of 0 or less, or a missing Count, leaves the table empty and still counts as
			// success.
			if(count > 0){
				// If Count is positive but the list is missing, array is null, and the exception
				// that follows is caught below like any other failure.
				JSONArray array = json.optJSONArray("PartialEntityList");
				int length = array.length();
				
				// A response whose declared Count differs from the number of rows it holds is
				// treated as corrupt. The thrown message is localized, goes to handException, and
				// the step returns false.
				if(count != length){
					// 总数不相等，过程出错，给出提示信息
					String str = mContext.getResources().getString(R.string.navigation_download_error1);
					throw new Exception(str);
				}
				
				// A single Payment instance is reused for every row, and each field is overwritten
				// before it is passed to addPayment.
				paymentMethod = new Payment();
				for(int i=0;i<length;i++){
					JSONObject obj = array.optJSONObject(i);
					paymentMethod.Id = obj.optLong("Id",0);
					paymentMethod.Code = optString(obj, "Code");
					paymentMethod.Name = optString(obj, "Name");
					paymentMethod.CurrencyId = obj.optLong("CurrencyId", 0);
					paymentMethod.CurrencyCode = optString(obj, "CurrencyCode");
					paymentMethod.CurrencyName = optString(obj, "CurrencyName");
					paymentMethod.CurrencyRate = obj.optDouble("CurrencyRate", 0);
					paymentMethod.PaymentType = optString(obj, "PaymentType");
					paymentMethod.SortNo = obj.optInt("SortNo",0);
					paymentMethod.isRechargeUsed = optString(obj,"IsRechargeUsed");					

					/*
					 * 判断是否为需要保存到数据库的类型
					 * 如果为SYT或SCO，则不需要保存到数据库中。
					 */
					if(!paymentMethod.Code.equals("SYT") && !"SCO".equals(paymentMethod.Code)) {
						DbSQLite.addPayment(paymentMethod);
					}
				}	
				
			}
			
		}catch(Exception e){
			e.printStackTrace();
			// Reports the failure to the Handler, then returns false so that onDownload's chain
			// stops.
			handException(e);
			return false;
		}
		
		return true;
	}
	
	/***
	 * 下载分类
	 * @return
	 */
	private boolean downloadItemCategory(){
		try{
			JSONObject param = new JSONObject();
			long startId = 0;
			
			Message msg = new Message();
			msg.what = MessageProgressMsg;
			msg.obj = "2." + mContext.getResources().getString(R.string.download_category);
			mOutHandler.sendMessage(msg);
			Log.i("DataDownLoad.....", "2." + mContext.getResources().getString(R.string.download_category));
			putProtocol(param);			// 添加对应的协议
			param.put("StartId", startId);
			param.put("RequestCount", 50);		// 一次下载50条。
			
			// Category rows are handled the same way as payments: one request of up to 50 rows,
			// with no further pages.
			JSONObject json = HttpHelper.RequestWithReturn(mContext, "api/clientitem/categories", param, mOutHandler,1);
			if(json == null)
				return false;
			
			// The categories are cleared before the Count check, so a mismatch leaves the table
			// empty.
			DbSQLite.deleteItemCategories();
			int count = json.optInt("Count", 0);
			if (count > 0) {
				JSONArray array = json.optJSONArray("PartialEntityList");
				int length = array.length();
				
				if (count != length) {
					// 出错
					String str = mContext.getResources().getString(R.string.navigation_download_error2);
					throw new Exception(str);
				}
				
				// One Category instance is reused, and every field is reassigned for each row.
				Category category = new Category();
				for (int i = 0; i < length; i++) {
					JSONObject obj = array.optJSONObject(i);
					category.Id = obj.optLong("Id",0);
					category.TenantId = obj.optLong("TenantId",0);
					// This uses the JSONObject optString directly, so a JSON null name is stored
					// as the text "null", not as an empty string.
					category.Name = obj.optString("Name");
					category.Type = obj.optInt("Type", 0);
					category.SortNo = obj.optInt("SortNo", 0);
					
					DbSQLite.addItemCategory(category);
				}
			}
			
		}catch(Exception e){
			handException(e);
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	
	
	/***
	 * 下载商品信息
	 * @return
	 */
	private boolean downloadItemInfo(){
		try{
			JSONObject param = new JSONObject();
			long startId = 0;
			// Makes sure the old items are deleted only once, after the first page arrives, so
			// later pages add to the first page instead of wiping it.
			boolean isFirst = true;		// 是第一次进入吗
			
			Message msg = new Message();
			msg.what = MessageProgressMsg;
			msg.obj = "3." + mContext.getResources().getString(R.string.download_item_info);
			mOutHandler.sendMessage(msg);
			Log.i("DataDownLoad.....", "3." + mContext.getResources().getString(R.string.download_item_info));
			Item item = null;
			// Pages through the items 30 at a time, using the last Id seen as StartId. For
			// example, with 75 items the pages hold 30, 30 and 15 rows, and the loop stops after
			// the 15-row page. With exactly 60 items, a third request returns Count 0 and the loop
			// stops.
			do {
				// The same param object is reused on each pass. putProtocol and the two puts
				// overwrite their keys, so only StartId changes between pages.
				putProtocol(param);			// 添加对应的协议
				param.put("StartId", startId);
				param.put("RequestCount", 30);	// 一次下载30条
				
				JSONObject json = HttpHelper.RequestWithReturn(mContext,"api/clientitem/items", param,mOutHandler, 1);
				// If a page after the first fails, the method returns false and the item table
				// keeps only the pages already stored.
				if (json == null)
					return false;		
				
				// The delete waits until the first response is non-null, so a failed first request
				// leaves the old items in place.
				if(isFirst)
					DbSQLite.deleteItems();
					
				isFirst = false;
				
				int count = json.optInt("Count", 0);				
				if (count > 0) {
					JSONArray array = json.optJSONArray("PartialEntityList");
					int length = array.length();
					
					if (count != length) {
						// 出错
						String str = mContext.getResources().getString(R.string.navigation_download_error3);
						throw new Exception(str);
					}
					
					// One Item instance is reused per page, with fields overwritten for each row.
					item = new Item();
					for (int i = 0; i < length; i++) {
						JSONObject obj = array.optJSONObject(i);
						item.Id = obj.optLong("Id",0);
						item.ItemCode = obj.optString("ItemCode");
						item.ItemName = obj.optString("ItemName");
						item.CategoryId = obj.optLong("CategoryId",0);
						item.SalePrice = obj.optDouble("SalePrice",0.0);
						item.ItemType = obj.optString("ItemType");
						item.pic = obj.optString("ImagePath");		// 图片信息
						item.isDiscounted = obj.optString("Discounted");
						item.Mnemonic = obj.optString("Mnemonic");
						item.SortNo = obj.optInt("SortNo", 0);
						
						/**
						 * 如果图片信息里面已包含ResizeM，则不替换
						 * 否则把Resize替换为ResizeM，保存中尺寸的图片。
						 */
						if(!item.pic.contains("ResizeM"))
							item.pic = item.pic.replaceAll("Resize", "ResizeM");
						
						/**
						 * 给它一个默认值，防止把字符串"null"保存进去。
						 */
						item.printNo = obj.optString("PrinterNo","1");	
						// The "1" default in optString only covers a missing key. An explicit JSON
						// null comes back as the text "null", and that case, or an empty value, is
						// also forced to "1".
						if("null".equals(item.printNo) || TextUtils.isEmpty(item.printNo))
							item.printNo = "1";
						
						/**
						 * 描述
						 */
						item.Description = obj.optString("Description");
						/**
						 * 称重
						 */
						item.Weighted = obj.optString("Weighted");
						/**
						 * 标签打印
						 */
						item.LabelPrintOpened = obj.optString("LabelPrintOpened");
						
						/*
						 * 是否打折
						 */
						item.isDiscounted = obj.optString("Discounted");
						
						// With no default given, a missing Status reads as 0, and such an item is
						// then not stored.
						item.Status = obj.optInt("Status");
						
						// Items whose Status is 0 are skipped. startId is still advanced below, so
						// skipped rows still move paging forward.
						if(item.Status != 0)
							DbSQLite.addItems(item);
						
						// After the loop over the page, startId holds the last row's Id, and the
						// next request uses it as StartId. This relies on the server returning
						// rows in Id order from that point.
						startId = item.Id;
					}
				}				

				// The loop ends when a page is shorter than the 30 requested. For example, a page
				// of 29 rows ends it, and a full page of 30 asks for more.
				if (count <= 0 || count < 30)
					break;
			} while (true);
		}catch(Exception e){
			handException(e);
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	
	
	/*******
	 * 下载口味
	 * @return
	 */
	private boolean downloadFlavors(){
		try{
			JSONObject param = new JSONObject();
			long startId = 0;
			boolean isFirst = true;
			
			Message msg = new Message();
			msg.what = MessageProgressMsg;
			msg.obj = "4." + mContext.getResources().getString(R.string.download_flavors);
			mOutHandler.sendMessage(msg);
			
			Log.i("DataDownLoad.....", "4." + mContext.getResources().getString(R.string.download_flavors));
			Flavors flavors = null;
			// The same paging scheme as items, with pages of 50. The flavor table is cleared after
			// the first non-null response.
			do{
				putProtocol(param);			// 添加对应的协议
				param.put("StartId", startId);
				param.put("RequestCount", 50);
				
				JSONObject json = HttpHelper.RequestWithReturn(mContext, "api/clientitem/flavors", param, mOutHandler, 1);
				if(json == null)
					return false;
				
				if(isFirst)
					DbSQLite.deleteFlavors();
					
				isFirst = false;
					
				int count = json.optInt("Count", 0);
				if(count > 0){
					JSONArray array = json.optJSONArray("PartialEntityList");
					int length = array.length();
					
					if(count != length){
						// 出错
						String str = mContext.getResources().getString(R.string.navigation_download_error1);
						throw new Exception(str);
					}
					
					flavors = new Flavors();
					for(int i=0;i<length;i++){
						JSONObject obj = array.optJSONObject(i);
						flavors.Id = obj.optLong("Id",0);
						flavors.TenantId = obj.optLong("TenantId",0);
						flavors.Name = optString(obj, "Name");
						flavors.price = obj.optDouble("Price", 0.0);
						
						// Every flavor row is stored. There is no status filter.
						DbSQLite.addFlavors(flavors);	
						
						startId = flavors.Id;
					}
				}				

				// A page shorter than 50 ends the loop. For example, 120 flavors take three
				// requests of 50, 50 and 20 rows.
				if (count <= 0 || count < 50)
					break;

			}while(true);
			
		}catch(Exception e){
			handException(e);
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	
	/****
	 * 会员类别
	 * @return
	 */
	private boolean downloadMemberCategories(){
		try{
			JSONObject param = new JSONObject();
			long startId = 0;
			
			Message msg = new Message();
			msg.what = MessageProgressMsg;
			msg.obj = "5." + mContext.getResources().getString(R.string.download_member_category);
			mOutHandler.sendMessage(msg);
			Log.i("DataDownLoad.....", "5." + mContext.getResources().getString(R.string.download_member_category));

			// Member categories are fetched in one request with StartId 0, up to 50 rows, with no
			// paging.
			putProtocol(param);
			param.put("StartId", startId);
			param.put("RequestCount", 50);		// 一次下载50条。
			
			JSONObject json = HttpHelper.RequestWithReturn(mContext, "api/clientmember/membercategories", param, mOutHandler, 1);
			if(json == null)
				return false;
			
			// The table is cleared before the Count check, so a mismatch leaves it empty.
			DbSQLite.deleteMemberCategories();
			int count = json.optInt("Count", 0);
			if(count > 0){
				JSONArray array = json.optJSONArray("PartialEntityList");
				int length = array.length();
				
				if(count != length){
					// 出错
					String str = mContext.getResources().getString(R.string.navigation_download_error5);
					throw new Exception(str);
				}
				
				MemberCategory category = new MemberCategory();
				for(int i=0;i<length;i++){
					JSONObject obj = array.optJSONObject(i);
					// With no default given, a missing Id reads as 0.
					category.Id = obj.optLong("Id");
					category.Code = obj.optString("Code");
					category.Name = obj.optString("Name");
					category.Scheme = obj.optString("Scheme");
					// DiscountRate is read as an int and narrowed to short, so only values within
					// the short range come through unchanged.
					category.DiscountRate = (short)obj.optInt("DiscountRate", 0);
					category.IsCountScore = obj.optString("IsCountScore");
					
					DbSQLite.addMemberCategories(category);
				}
				
			}
		}catch(Exception e){
			handException(e);
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	
	/*****
	 * 操作员，下载操作员
	 * @return
	 */
	private boolean downloadOperators(){
		try{
			JSONObject param = new JSONObject();
			long startId = 0;
			boolean isFirst = true;
			
			Message msg = new Message();
			msg.what = MessageProgressMsg;
			msg.obj = "6." + mContext.getResources().getString(R.string.download_operators);
			mOutHandler.sendMessage(msg);
			Log.i("DataDownLoad.....", "6." + mContext.getResources().getString(R.string.download_operators));

			Operator operator = null;
			// Pages of 50 operators, keyed on the last operator Id. The operator table is cleared
			// once, after the first non-null response.
			do{
				putProtocol(param);
				param.put("StartId", startId);
				param.put("RequestCount", 50);
				
				JSONObject json = HttpHelper.RequestWithReturn(mContext, "api/clientitem/Operators", param, mOutHandler, 1);
				if(json == null)
					return false;
				
				if(isFirst)
					DbSQLite.deleteOperators();
					
				isFirst = false;
				
				int count = json.optInt("Count", 0);
				if(count>0){
					JSONArray array = json.optJSONArray("PartialEntityList");
					int length = array.length();
					
					if(count != length){
						// 出错
						String str = mContext.getResources().getString(R.string.navigation_download_error8);
						throw new Exception(str);
					}
					
					operator = new Operator();
					for(int i=0;i<length;i++){
						JSONObject obj = array.optJSONObject(i);
						operator.Id = obj.optLong("Id",0);
						// EmployeeId is always set to the same value as Id.
						operator.EmployeeId = operator.Id;
						operator.Code = optString(obj, "Code");
						operator.Name = optString(obj, "Name");
						operator.Status = optString(obj, "Status");
						operator.IsCashier = optString(obj, "IsCashier");
						operator.PosGrant = obj.optInt("PosGrant",0);
						// The password field is stored as given by the server, with a JSON null
						// turned into an empty string by optString.
						operator.pwd = optString(obj, "Password");
						operator.DiscountLimit = (short)(obj.optInt("DiscountLimit",0));
						// DiscountAmount is not read from the server. It is reset to 0.0 for every
						// operator.
						operator.DiscountAmount = 0.0;
						
						DbSQLite.addOperators(operator);
						
						startId = operator.Id;
					}
				}
				
				if(count<=0 || count < 50)
					break;
			}while(true);
		}catch(Exception e){
			handException(e);
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	
	
	/******
	 * 商品明细
	 */
	private boolean downloadItemDetail(){
		try{
			JSONObject param = new JSONObject();
			long startId = 0;
			boolean isFirst = true;
			
			Message msg = new Message();
			msg.what = MessageProgressMsg;
			msg.obj = "7." + mContext.getResources().getString(R.string.download_item_detail);
			mOutHandler.sendMessage(msg);
			Log.i("DataDownLoad.....", "7." + mContext.getResources().getString(R.string.download_item_detail));

			ItemDetail itemDetail = null;
			// Pages of 30 item detail rows. The item detail table is cleared once, after the first
			// non-null response.
			do{
				putProtocol(param);
				param.put("StartId", startId);
				param.put("RequestCount", 30);
				
				JSONObject json = HttpHelper.RequestWithReturn(mContext, "api/clientitem/itemdetails", param, mOutHandler, 1);
				if(json == null)
					return false;
				
				if(isFirst)
					DbSQLite.deleteItemDetails();
					
				isFirst = false;
				
				int count = json.optInt("Count", 0);
				if(count>0){
					JSONArray array = json.optJSONArray("PartialEntityList");
					int length = array.length();
					
					if(count != length){
						// 出错
						String str = mContext.getResources().getString(R.string.navigation_download_error3);
						throw new Exception(str);
					}
					
					itemDetail = new ItemDetail();
					for(int i=0;i<length;i++){
						JSONObject obj = array.optJSONObject(i);
						itemDetail.Id = obj.optLong("Id",0);
						itemDetail.DetailItemId = obj.optLong("DetailItemId",0);
						// With no fallback, a missing Qty reads as NaN rather than 0.
						itemDetail.Qty = obj.optDouble("Qty");
						itemDetail.ItemId = obj.optLong("ItemId",0);
						
						DbSQLite.addItemDetail(itemDetail);
						
						startId = itemDetail.Id;
					}
				}
				
				// A page shorter than 30 ends the loop. For example, 45 rows take pages of 30 and
				// 15.
				if(count<=0 || count < 30)
					break;
			}while(true);
		}catch(Exception e){
			handException(e);
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	
	
	/***
	 * 商品规格
	 */
	private boolean downloadCommoditySpec(){
		try{
			JSONObject param = new JSONObject();
			long startId = 0;
			boolean isFirst = true;
			
			Message msg = new Message();
			msg.what = MessageProgressMsg;
			msg.obj = "8." + mContext.getResources().getString(R.string.download_spec);
			mOutHandler.sendMessage(msg);
			Log.i("DataDownLoad.....", "8." + mContext.getResources().getString(R.string.download_spec));

			SpecItemDisplay specItemDisplay = null;
			// Pages of 50 spec rows. The spec table is cleared once, after the first non-null
			// response.
			do{
				putProtocol(param);
				param.put("StartId", startId);
				param.put("RequestCount", 50);
				
				JSONObject json = HttpHelper.RequestWithReturn(mContext, "api/clientitem/itemspecs", param, mOutHandler, 1);
				if(json == null)
					return false;
				
				if(isFirst)
					DbSQLite.deleteItemSpec();
					
				isFirst = false;
				
				int count = json.optInt("Count", 0);
				if(count > 0){
					JSONArray array = json.optJSONArray("PartialEntityList");
					int length = array.length();
					
					if(count != length){
						// 出错
						String str = mContext.getResources().getString(R.string.navigation_download_error9);
						throw new Exception(str);
					}
					
					specItemDisplay = new SpecItemDisplay();
					for(int i=0;i<length;i++){
						JSONObject obj = array.optJSONObject(i);
						specItemDisplay.id = obj.optLong("Id",0);
						specItemDisplay.itemId = obj.optLong("ItemId");
						specItemDisplay.specId = obj.optLong("SpecId");
						specItemDisplay.specName = obj.optString("SpecName");
						// The price is kept as the raw string from the response.
						specItemDisplay.specPrice = obj.optString("Price");
						
						DbSQLite.addItemSpec(specItemDisplay);
						
						// The Id is cast to int before it is stored in the long startId that the
						// next page uses.
						startId = (int)specItemDisplay.id;
					}
				}
				
				// The loop continues only after a full page of 50 rows. Any shorter or empty page
				// falls through to break, the same rule as in the other paging loops.
				if(count > 0 && count >= 50)
					continue;
				
				break;
			}while(true);
		}catch(Exception e){
			handException(e);
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	
	
	
	
	/****
	 * 下载具体的促销项目
	 * @return
	 */
	private boolean downloadPromotionType(){
		try{
			JSONObject param = new JSONObject();
			long startId = 0;
			
			Message msg = new Message();
			msg.what = MessageProgressMsg;
			msg.obj = "9." + mContext.getResources().getString(R.string.download_promotion_type);
			mOutHandler.sendMessage(msg);
			Log.i("DataDownLoad.....", "9." + mContext.getResources().getString(R.string.download_promotion_type));

			// Promotions are fetched in one request with StartId 0, up to 50 rows, with no paging.
			putProtocol(param);
			param.put("StartId", startId);
			param.put("RequestCount", 50);		// 一次下载50条。
			
			JSONObject json = HttpHelper.RequestWithReturn(mContext, "api/clientitem/promotionitems", param, mOutHandler, 1);
			if(json == null)
				return false;
			
			// The promotions are cleared before the Count check, so a mismatch leaves the table
			// empty.
			DbSQLite.deletePromotion();
			int count = json.optInt("Count", 0);
			if(count>0){
				JSONArray array = json.optJSONArray("PartialEntityList");
				int length = array.length();
				
				if(count != length){
					// 出错
					String str = mContext.getResources().getString(R.string.navigation_download_error9);
					throw new Exception(str);
				}
				
				Promotion promotion = new Promotion();
				for(int i=0;i<length;i++){
					JSONObject obj = array.optJSONObject(i);
					promotion.Id = obj.optLong("Id",0);
					// Most promotion fields, including the ids, are kept as strings exactly as
					// optString returns them.
					promotion.TenantId = obj.optString("TenantId");
					promotion.BranchId = obj.optString("BranchId");
					promotion.ModeType = obj.optString("ModeType");
					promotion.ItemId = obj.optString("ItemId");
					promotion.ItemCode = obj.optString("ItemCode");
					promotion.ItemName = obj.optString("ItemName");
					promotion.CategoryId = obj.optString("CategoryId");
					promotion.ScopeType = obj.optString("ScopeType");
					promotion.MemberCategoryId = obj.optString("MemberCategoryId");
					
					
					String begindate = obj.optString("BeginDate");
					String enddate = obj.optString("EndDate");
					
					// Converts the server's ISO-style timestamp, with a 'T' separator, into the
					// space-separated form "yyyy-MM-dd HH:mm:ss" before it is stored.
					promotion.BeginDate = DateUtil.reformatDate(begindate,"yyyy-MM-dd'T'HH:mm:ss","yyyy-MM-dd HH:mm:ss");
					promotion.EndDate = DateUtil.reformatDate(enddate,"yyyy-MM-dd'T'HH:mm:ss","yyyy-MM-dd HH:mm:ss");
					

					// The value is read from the response key OrignalPrice, spelled exactly as
					// written here.
					promotion.OriginalPrice = obj.optString("OrignalPrice");
					promotion.SpecialPrice = obj.optString("SpecialPrice");
					promotion.Discount = obj.optString("Discount");
					promotion.BeginTime = obj.optString("BeginTime");
					promotion.EndTime = obj.optString("EndTime");
					promotion.Week = obj.optString("Week");
					DbSQLite.addPromotion(promotion);
				}
				
			}
			
		}catch(Exception e){
			handException(e);
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/***
	 * 下载桌台信息
	 * @return
	 */
	private boolean downloadTablesInfo(){
		// Tables are fetched in one request with StartId 0, up to 50 rows. Unlike the other steps,
		// nothing is deleted first.
		try{
			JSONObject param = new JSONObject();
			long startId = 0;
			
			Message msg = new Message();
			msg.what = MessageProgressMsg;
			msg.obj = "10." + mContext.getResources().getString(R.string.download_table_info);
			mOutHandler.sendMessage(msg);
			
			putProtocol(param);
			param.put("StartId",startId);
			param.put("RequestCount", 50);
			
			Log.i("DataDownLoad.....", "10." + mContext.getResources().getString(R.string.download_table_info));
			JSONObject json = HttpHelper.RequestWithReturn(mContext, "api/clientitem/tables", param, mOutHandler, 1);
			if(json == null)
				return false;
			
			int count = json.optInt("Count", 0);
			if(count>0){
				JSONArray array = json.optJSONArray("PartialEntityList");
				int length = array.length();
				
				if(count != length){
					// 出错
					String str = mContext.getResources().getString(R.string.navigation_download_error10);
					throw new Exception(str);
				}
				
				// A new TablesInfo is created for each row, unlike the reused instances in the
				// other steps.
				for(int i=0;i<length;i++){
					TablesInfo tablesInfo = new TablesInfo();
					JSONObject obj = array.optJSONObject(i);
					
					// Looks the Id up before deciding whether to insert the row or update it.
					// Tables that are no longer in the response keep their local rows.
					boolean isExist = DbSQLite.hasTable(obj.optLong("Id",0));
					
					tablesInfo.Id = obj.optLong("Id",0);
					tablesInfo.TenantId = obj.optLong("TenantId");
					tablesInfo.BranchId = obj.optLong("BranchId");
					tablesInfo.Name = obj.optString("Name");
					tablesInfo.AreaId = obj.optLong("AreaId");
					tablesInfo.Seats = obj.optInt("Seats");
					tablesInfo.CurrentSeats = obj.optInt("CurrentSeats");
					// An explicit JSON null comes back from optString as the text "null", and that
					// case is stored as an empty OpenDate.
					if("null".equals(obj.optString("OpenDate"))){
						tablesInfo.OpenDate = "";
					}else{
						tablesInfo.OpenDate = obj.optString("OpenDate");
					}
					tablesInfo.Status = obj.optInt("Status");
					tablesInfo.UseStatus = obj.optInt("UseStatus");
					tablesInfo.MainTableId = obj.optInt("MainTableId");
					tablesInfo.Memo = obj.optString("Memo");
					// A new Id is inserted. An existing Id goes through updateFreeTables.
					if(!isExist){
						DbSQLite.addTablesInfo(tablesInfo);
					}else{
						DbSQLite.updateFreeTables(tablesInfo);
					}
				}
				
			}
		}catch(Exception e){
			handException(e);
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	
	
	/***
	 * 下载桌台区域
	 * @return
	 */
	private boolean downloadTableAreas(){
		try{
			JSONObject param = new JSONObject();
			int startId = 0;
			
			Message msg = new Message();
			msg.what = MessageProgressMsg;
			msg.obj = "11." + mContext.getResources().getString(R.string.download_table_area);
			mOutHandler.sendMessage(msg);
			
			// Table areas are fetched in one request with StartId 0, up to 50 rows, with no
			// paging.
			putProtocol(param);
			param.put("StartId", startId);
			param.put("RequestCount", 50);
			
			JSONObject json = HttpHelper.RequestWithReturn(mContext, "api/clientitem/tableareas", param, mOutHandler, 1);
			Log.i("DataDownLoad.....", "11." + mContext.getResources().getString(R.string.download_table_area));

			if(json == null)
				return false;
			
			// The areas are cleared after a non-null response but before the Count check.
			DbSQLite.deleteTableArea();
			
			int count = json.optInt("Count", 0);
			if(count > 0){
				JSONArray array = json.optJSONArray("PartialEntityList");
				int length = array.length();
				
				if(count != length){
					// 出错
					String str = mContext.getResources().getString(R.string.navigation_download_error11);
					throw new Exception(str);
				}
				
				// One TableAreas instance is reused, and each field is reassigned per row.
				TableAreas tableAreas = new TableAreas();
				for(int i=0;i<length;i++){
					JSONObject obj = array.optJSONObject(i);
					
					tableAreas.Id = obj.optLong("Id",0);
					tableAreas.TenantId = obj.optLong("TenantId");
					tableAreas.BranchId = obj.optLong("BranchId");
					tableAreas.Name = obj.optString("Name");
					
					DbSQLite.addTableAreas(tableAreas);
				}
				
			}
			
		}catch(Exception e){
			handException(e);
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Downloads ingredients page by page and replaces the local ingredient table.
	 */
	private boolean downloadIngredient(){
		try{
			JSONObject param = new JSONObject();
			int startId = 0;
			boolean isFirst = true;
			
			Message msg = new Message();
			msg.what = MessageProgressMsg;
			msg.obj = "12." + mContext.getResources().getString(R.string.download_ingredient);
			mOutHandler.sendMessage(msg);
			
			Log.i("DataDownLoad.....", "12." + mContext.getResources().getString(R.string.download_ingredient));
			// Pages of 50 ingredients, keyed on the last Id seen. The ingredient table is cleared
			// once, after the first non-null response.
			do{
				putProtocol(param);
				param.put("StartId", startId);
				param.put("RequestCount",50);
				
				JSONObject json = HttpHelper.RequestWithReturn(mContext, "api/clientitem/ingredients", param, mOutHandler, 1);
				if(json == null)
					return false;
				
				if(isFirst)
					DbSQLite.deleteIngredient();
				
				isFirst = false;
				
				int count = json.optInt("Count", 0);
				if(count>0){
					JSONArray array = json.optJSONArray("PartialEntityList");
					int length = array.length();
					
					if(count != length){
						// 出错
						String str = mContext.getResources().getString(R.string.navigation_download_error12);
						throw new Exception(str);
					}
					
					Ingredient ingredient = new Ingredient();
					for(int i =0;i<length;i++){
						JSONObject obj = array.optJSONObject(i);
						// Every ingredient row is logged in full at debug level before it is
						// stored.
						Log.d("Ingredient------>", obj.toString());
						ingredient.Id = obj.optLong("Id",0);
						ingredient.CategoryId = obj.optLong("CategoryId",0);
						ingredient.Name = optString(obj,"Name");
						ingredient.Price = obj.optDouble("Price", 0.0);
						ingredient.SortNo = obj.optInt("SortNo", 0);
						ingredient.Money = obj.optDouble("Money", 0.0);
						
						DbSQLite.addIngredient(ingredient);
						// The Id is narrowed to the int startId used for the next page.
						startId = (int)ingredient.Id;
					}
				}
				
				// A page shorter than 50 ends the loop.
				if(count<=0 || count < 50)
					break;
			}while(true);	
		}catch(Exception e){
			handException(e);
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Downloads ingredient categories and replaces the local ingredient category table.
	 */
	private boolean downloadIngreCategory(){
		try{
			JSONObject param = new JSONObject();
			long startId = 0;
			
			Message msg = new Message();
			msg.what = MessageProgressMsg;
			msg.obj = "13." + mContext.getResources().getString(R.string.download_ingre_category);
			mOutHandler.sendMessage(msg);
			Log.i("DataDownLoad.....", "13." + mContext.getResources().getString(R.string.download_ingre_category));

			putProtocol(param);
			param.put("StartId", startId);
			param.put("RequestCount", 50);
			
			// One request with StartId 0, up to 50 rows, with no paging. The endpoint path is used
			// exactly as written.
			JSONObject json = HttpHelper.RequestWithReturn(mContext, "api/clientitem/ingredientcategies", param, mOutHandler, 1);
			if(json == null)
				return false;
			
			// The table is cleared before the Count check, so a mismatch leaves it empty.
			DbSQLite.deleteIngreCategory();
			int count = json.optInt("Count", 0);
			if(count > 0){
				JSONArray array = json.optJSONArray("PartialEntityList");
				int length = array.length();
				
				if(count != length){
					// 出错
					String str = mContext.getResources().getString(R.string.navigation_download_error13);
					throw new Exception(str);
				}
				
				IngredientCategory ingreCategory = new IngredientCategory();
				for(int i = 0;i<length;i++){
					JSONObject obj = array.optJSONObject(i);
					ingreCategory.Id = obj.optLong("Id",0);
					ingreCategory.Name = optString(obj, "Name");
					
					DbSQLite.addIngreCategory(ingreCategory);
				}
			}
			
			
		}catch(Exception e){
			handException(e);
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	
	/**
	 * Downloads premium items and replaces the local premium item table. This is the last step
	 * before onDownload reports success.
	 */
	private boolean downloadPremiumItems(){
		try{
			JSONObject param = new JSONObject();
			long startId = 0;
			
			Message msg = new Message();
			msg.what = MessageProgressMsg;
			msg.obj = "14." + mContext.getResources().getString(R.string.download_premiums_items);
			mOutHandler.sendMessage(msg);
			Log.i("DataDownLoad.....", "14." + mContext.getResources().getString(R.string.download_premiums_items));

			// One request with StartId 0, up to 50 rows, with no paging.
			putProtocol(param);
			param.put("StartId",startId);
			param.put("RequestCount", 50);
			
			JSONObject json = HttpHelper.RequestWithReturn(mContext, "api/clientitem/premiumitems", param, mOutHandler, 1);
			if(json == null)
				return false;
			
			// The table is cleared after a non-null response but before the Count check.
			DbSQLite.deletePremiumItems();
			
			int count = json.optInt("Count", 0);
			if(count > 0){
				JSONArray array = json.optJSONArray("PartialEntityList");
				int length = array.length();
				
				if(count != length){
					// 出错
					String str = mContext.getResources().getString(R.string.navigation_download_error14);
					throw new Exception(str);
				}
				
				PremiumItems premiumItems = new PremiumItems();
				for(int i=0;i<length;i++){
					JSONObject obj = array.optJSONObject(i);
					// Every premium row is logged in full at debug level.
					Log.d("PremiumItems---->", obj.toString());
					// Unlike the other steps, this Id is read with optInt.
					premiumItems.Id = obj.optInt("Id", 0);
					premiumItems.ItemId = obj.optLong("ItemId", 0);
					premiumItems.PremiumId = obj.optLong("PremiumId", 0);
					premiumItems.PremiumName = obj.optString("PremiumName");
					premiumItems.PremiumType = obj.optInt("PremiumType", 0);
					premiumItems.PremiumValue = obj.optDouble("PremiumValue", 0.0);
					premiumItems.RangeType = obj.optInt("RangeType", 0);
					premiumItems.TableOrAreaId = obj.optLong("TableOrAreaId", 0);
					
					DbSQLite.addPremiumItems(premiumItems);
				}
				
				
				
			}
			
		}catch(Exception e){
			handException(e);
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	
	/**
	 * Wraps the exception text, for example "java.lang.Exception: " followed by the localized
	 * mismatch message, in a MessageException message for the caller's Handler.
	 */
	private void handException(Exception e){
		mOutHandler.sendMessage(mOutHandler.obtainMessage(MessageException, e.toString()));
	}
	
	/**
	 * Adds the four identity fields that every endpoint receives. Because put overwrites existing
	 * keys, calling this on the same param for each page is safe.
	 */
	private void putProtocol(JSONObject json) throws JSONException{
		json.put("AppName", mUtil.AppName());
		json.put("PKV", mUtil.PKV());
		json.put("TenantCode", mUtil.RequestTenantCode());
		json.put("SessionKey", mUtil.RequestSessionKey());
	}
}
