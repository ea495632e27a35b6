package com.taltetro.cloud.pos.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import com.taltetro.cloud.pos.entity.ItemDisplay;
import com.taltetro.cloud.pos.enumEntity.EnumSheetType;
import java.util.ArrayList;

public class DbSQLite {

	/**
	 * This one static handle is shared by every static method. Each method opens it before use and
	 * calls close() in finally.
	 */
	private static SQLiteDatabase mDb = null;

	// 数据库更新辅助
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// Raising the version number from 4 makes onUpgrade run on installed databases. That
			// wipes the tables it drops, so only raise it when losing that local data is
			// acceptable.
			super(context, "cloudRpos.db", null, 4);
		}

		// 数据库第一次被创建的时候执行：创建表
		@Override
		public void onCreate(SQLiteDatabase db) {
			createTable(db);
		}

		// 版本更新时候执行的动作：删除旧表后重建
		// 参数1 实例化SQLiteOpenHelper传入getWritableDatabase()的SQLiteDatabase对象
		// 参数2 表示旧版本号
		// 参数3 表示新版本号
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// This drops and recreates only the tables listed here. SysParams, records and
			// NotNetBill are not dropped, and their rows survive an upgrade because createTable
			// skips tables that already exist. Every dropped table loses all of its rows.
			db.execSQL("DROP TABLE IF EXISTS BillInfo");

			db.execSQL("DROP TABLE IF EXISTS Categories");
			db.execSQL("DROP TABLE IF EXISTS Items"); // 商品表
			db.execSQL("DROP TABLE IF EXISTS Payments"); // 支付对象表

			db.execSQL("DROP TABLE IF EXISTS MemberCategories"); // 会员分类表
			db.execSQL("DROP TABLE IF EXISTS MemberInfo"); // 会员信息

			db.execSQL("DROP TABLE IF EXISTS SaleFlows"); // 销售流水表
			db.execSQL("DROP TABLE IF EXISTS PayFlows"); // 支付流水表

			db.execSQL("DROP TABLE IF EXISTS Flavors"); // 口味表

			db.execSQL("DROP TABLE IF EXISTS Operators"); // 操作员信息

			db.execSQL("DROP TABLE IF EXISTS ItemDetail"); // 捆绑商品明细

			db.execSQL("DROP TABLE IF EXISTS OperatorLog");

			db.execSQL("DROP TABLE IF EXISTS ItemSpec"); // 多规格商品表

			db.execSQL("DROP TABLE IF EXISTS PromotionItems"); // 特价商品信息

			db.execSQL("DROP TABLE IF EXISTS Tables"); // 桌台
			db.execSQL("DROP TABLE IF EXISTS BackUpTables"); // 桌台
			db.execSQL("DROP TABLE IF EXISTS TableAreas"); // 桌台区域

			db.execSQL("DROP TABLE IF EXISTS IngredientCategories"); // 商品配料分类
			db.execSQL("DROP TABLE IF EXISTS Ingredients"); // 商品配料

			db.execSQL("DROP TABLE IF EXISTS PremiumItems");

			// This must run after the drops, because createTable only creates a table when
			// tableExists reports it missing.
			onCreate(db);
		}

		/**
		 * 创建数据库表（已存在的表跳过）
		 */
		private void createTable(SQLiteDatabase db) {
			StringBuilder sqlScript;
			Log.v("DbSQLite", "SQLiteDatabase onCreate");

			// 操作员日志表
			if (!tableExists(db, "OperatorLog")) {

				// OperDate is declared as datetime, but SQLite stores it as whatever text or
				// number is inserted. The age-based delete depends on that value being parseable.
				sqlScript = new StringBuilder().append("Create table ")
						.append("OperatorLog").append("(").append("Id ")
						.append("INTEGER  primary key autoincrement").append(",")
						.append("BillNo ").append("varchar(20)").append(",")
						.append("ItemCode ").append("varchar(24)").append(",")
						.append("CashierNo ").append("varchar(30)").append(",")
						.append("PosID ").append("varchar(30)").append(",")
						.append("OperType ").append("varchar(30)").append(",")
						.append("Money ").append("decimal(15,2)").append(",")
						.append("MemberCode ").append("varchar(30)").append(",")
						.append("Price ").append("decimal(15,2)").append(",")
						.append("Memo ").append("varchar(100)").append(",")
						.append("AwardGranter ").append("varchar(30)").append(",")
						.append("OperDate ").append("datetime ").append(")");
				db.execSQL(sqlScript.toString());
			}

			// 操作员表
			if (!tableExists(db, "Operators")) {

				String createSQL = "create table Operators ("
						+ "Id\t\t\tbigint\t\tnot null,"
						+ "TenantId\tbigint\t\tnot null,"
						+ "BranchId\tbigint\t\tnot null,"
						+ "Code\t\tvarchar(30)\t\tnot null,"
						+ "Pwd\t\tvarchar(32)\t\tnot null,"
						+ "Name\t\tnvarchar(32)\tnot null,"
						+ "EmployeeId\tbigint\t\tnot null,"
						+ "Status\tvarchar(1)\t\tnot null,"
						+ "IsCashier\tvarchar(1)\t\tnot null,"
						+ "PosGrant\tinteger\t\tnot null,"
						+ "DiscountLimit\tinteger\t\tnot null,"
						+ "DiscountAmount\tdecimal(15,2)\t\tnot null,"
						+ "constraint PK_Operators primary key (Id)"
						+ " )";
				db.execSQL(createSQL);

				// The index is unique, so inserting a second operator with the same TenantId,
				// BranchId and Code fails.
				createSQL = "create unique index Index_Operators on Operators "
						+ "(TenantId ASC,BranchId ASC,Code ASC)";
				db.execSQL(createSQL);
			}

			// 参数表
			if (!tableExists(db, "SysParams")) {

				// The composite key allows one KeyValue per KeyId for each tenant.
				db.execSQL(
						"create table SysParams (" + "TenantId\tbigint\t\tnot null,"
								+ "KeyId\tvarchar(30)\tnot null, "
								+ "KeyValue\tvarchar(128), "
								+ "primary key (TenantId, KeyId))");

			}

			// 捆绑商品明细表
			if (!tableExists(db, "ItemDetail")) {

				// The key is (Id, TenantId), so the same Id can appear once per tenant.
				db.execSQL(
						"create table ItemDetail (" + "Id  bigint not null,"
								+ "TenantId\tbigint\tnot null,"
								+ "ItemId\tbigint\tnot null, "
								+ "DetailItemId\tbigint not null, "
								+ "Qty\tdecimal(15,2)\tnot null," + "constraint PK_ITEMDETAIL primary key (Id,TenantId)"
								+ ")");
			}

			// 商品分类表
			if (!tableExists(db, "Categories")) {
				Log.v("CreateTable", "Categories");

				String createSQL = "create table Categories ("
						+ "Id\t\t\tbigint\t\tnot null,"
						+ "SortNo\t bigint\t\tnot null,"
						+ "TenantId\tbigint\t\tnot null,"
						+ "Name\t\tnvarchar(32)\tnull,"
						+ "Type\t\tint\tnot null,"
						+ "constraint PK_Categories primary key (Id)" + " )";

				db.execSQL(createSQL);

				// Id alone is already the primary key, so this unique index can never reject a row
				// that the key accepts.
				createSQL = "create unique index Index_Categories on Categories "
						+ "(TenantId ASC,Id ASC)";
				db.execSQL(createSQL);
			}

			// 口味主表
			if (!tableExists(db, "Flavors")) {
				Log.v("CreateTable", "Flavors");
				String createSQL = "create table Flavors ("
						+ "Id\t\t\tbigint\t\tnot null,"
						+ "TenantId\tbigint\t\tnot null,"
						+ "Name\t\tvarchar(32)\tnull,"
						+ "Price\tdecimal(15,2)\tnull,"
						+ "constraint PK_Flavors primary key (Id)" + " )";

				db.execSQL(createSQL);

			}

			// 商品信息表
			if (!tableExists(db, "Items")) {
				Log.v("CreateTable", "Items");

				// SQLite does not enforce the varchar lengths or the decimal precision declared in
				// these scripts. Longer strings and extra decimal places are stored unchanged.
				String createSQL = "create table Items ("
						+ "Id                   bigint         not null,"
						+ "TenantId             bigint         not null,"
						+ "Code                 varchar(24)    not null,"
						+ "Mnemonic            varchar(24)     not null,"
						+ "Name                 nvarchar(64)   not null,"
						+ "CategoryId           bigint         not null,"
						+ "SalePrice            decimal(15,2)  not null,"
						+ "ItemType             smallint\t   not null,"// 商品类别
						+ "Pic                  varchar(128)         ,"
						+ "Description          nvarchar(256)     null,"// 商品描述
						+ "isDiscounted         nvarchar(64)     null,"// 商品是否参与打折
						+ "PrintNo              varchar(24)     not null,"
						+ "SortNo\t\t\t\tbigint\t\t\tnull,"
						+ "LabelPrintOpened     char(1),"
						+ "Weighted             char(1)         null,"// 是否是称重商品
						+ "Status               smallint        not null,"// 状态
						+ "constraint PK_ITEMS primary key (Id)" + " )";

				db.execSQL(createSQL);

				// Item codes are unique within a tenant. A duplicate Code for the same TenantId
				// makes the insert fail.
				createSQL = "create unique index Index_ItemCode on Items (TenantId ASC,Code ASC)";
				db.execSQL(createSQL);

				createSQL = "create index Index_Category on Items (TenantId ASC,CategoryId ASC)";
				db.execSQL(createSQL);

				createSQL = "create index Index_Name on Items (TenantId ASC,Name ASC)";
				db.execSQL(createSQL);
			}

			// 支付对象表
			if (!tableExists(db, "Payments")) {
				Log.v("CreateTable", "Payments");

				String createSQL = "create table Payments ("
						+ "Id         bigint\t\t\tnot null,"
						+ "TenantId   bigint\t\t\tnot null,"
						+ "Code       varchar(24)\t\tnot null,"
						+ "Name       nvarchar(20)\tnot null,"
						+ "CurrencyId\tbigint\t\t\tnot null,"
						+ "CurrencyCode varchar(3)\tnot null,"
						+ "CurrencyName nvarchar(15)\tnot null,"
						+ "CurrencyRate decimal(8,4)\tnot null,"
						+ "PaymentType varchar(3)\tnot null,"
						+ "SortNo int  default(0), "
						+ "IsRechargeUsed varchar(4) null, "
						+"constraint PK_Payments primary key (Id))";
				// Unlike Index_ItemCode on Items, this index is not unique, so the same Code can
				// repeat within a tenant.
				db.execSQL(createSQL);

				createSQL = "create index Index_Payments on Payments (TenantId ASC,Code ASC)";
				db.execSQL(createSQL);
			}

			// 会员分类表
			if (!tableExists(db, "MemberCategories")) {
				Log.v("CreateTable", "MemberCategories");

				String createSQL = "create table MemberCategories ("
						+ "Id         bigint\t\t\tnot null,"
						+ "TenantId   bigint\t\t\tnot null,"
						+ "Code       varchar(24)\t\tnot null,"
						+ "Name       nvarchar(20)\tnot null,"
						+ "Scheme\t\tchar(1)\t\t\tnot null,"
						+ "DiscountRate\tsmallint\tnull,"
						+ "IsCountScore\tchar(1)\t\tnull," + "constraint PK_MemberCategories primary key (Id))";

				db.execSQL(createSQL);

				createSQL = "create index Index_TenantId on MemberCategories (TenantId ASC,Code ASC)";
				db.execSQL(createSQL);
			}

			// 单据信息表
			if (!tableExists(db, "BillInfo")) {
				Log.v("CreateTable", "BillInfo");

				// With autoincrement, an Id is never reused, even after its row is deleted.
				String createSQL = "create table BillInfo ("
						+ "Id\t\t\tinteger \tprimary key autoincrement,"
						+ "TenantId\t\tbigint \t\tnot null,"
						+ "BranchId\t\tbigint \t\tnot null,"
						+ "DataFlag\t\tinteger \tnot null,"
						+ "BillNo\t\tvarchar(40)\t\tnull,"
						+ "SaleWay\t\tinteger\t\tnot null,"
						+ "SaleMoney  decimal(15,2) not null,"
						+ "SourceBillId\tinteger\t\t\tnull,"
						+ "SourceBillNo\tvarchar(20)\t\tnull,"
						+ "OperId\t\tbigint\t\t\tnull,"
						+ "OperCode\t\tnvarchar(10) \tnull,"
						+ "MemberId\t\tbigint \t\t\tnull,"
						+ "MemberCode\tvarchar(32)\t\tnull,"
						+ "MemberCardNo\tvarchar(32)\t    null,"
						+ "MemberName\tnvarchar(20)\tnull,"
						+ "MemberPhone\tvarchar(32)  \tnull,"
						+ "MemberRemainAmt varchar(12)  null,"
						+ "Birthday\t\tvarchar(12)\t\tnull,"
						+ "HasPwd\t\tvarchar(10)\tnot\tnull,"
						+ "AccountScore\tinteger\t\t\tnull,"
						+ "CategoryId\tbigint\t\t\tnull,"
						+ "CategoryCode\tvarchar(2)\t\tnull,"
						+ "CategoryName\tnvarchar(20)\tnull,"
						+ "Scheme\t\tvarchar(1)\t\tnull,"
						+ "DiscountRate\tsmallint\t\tnull,"
						+ "IsCountScore varchar(1)      null,"
						//银行卡
						+ "CardNo   \tvarchar(10)\t\tnull,"
						+ "IsTakeAway   integer         null,"
						+"BillDate \tvarchar(50) \tnull,"
						//备注信息
						+"Memo \t    varchar(50) \tnull,"
						//订单类型
						+ "BillType\t\tvarchar(2)\t\tnull,"
						+"IsPrintKitBill integer    \tnull,"
						//离线状态下是否点过餐
						+"HasReadBill  integer     \tnull,"
						//单据是否保存成功
						+"IsSaving \tvarchar(1)\t\tnull,"
						+ "CustNum\t\tinteger \t\tnull,"
						//是否打印
						+"IsPrintAdvancePayBill \tvarchar(1)\t\tnull)";

				db.execSQL(createSQL);
			}


			// 销售流水表
			if (!tableExists(db, "SaleFlows")) {
				Log.v("CreateTable", "SaleFlows");

				// ItemId is declared as varchar here, while Items.Id is bigint, so matching rows
				// between the two tables compares text with integers under SQLite affinity rules.
				String createSQL = "create table SaleFlows (" + "Id\t\t\tinteger\tprimary key autoincrement,"
						+ "TenantId\t\tbigint \tnot null,"
						+ "BranchId\t\tbigint \tnot null,"
						+ "DataFlag\t\tinteger \tnot null,"
						+ "BillNo\t\tvarchar(30)\tnot null,"
						+ "RowNo\t\tinteger \tnot null,"
						+ "ItemId\t\tvarchar(24)\tnot null,"
						+ "Flag\t\tvarchar(24)\t null,"
						+ "ItemCode\t\tvarchar(24)\tnot null,"
						+ "OriginalPrice\tdecimal(15,2)\tnot null,"
						+ "SalePrice\tdecimal(15,2)\tnot null,"
						+ "SaleQty\t\tdecimal(15,2)\tnot null,"
						+ "SaleMoney\tdecimal(15,2)\tnot null,"
						+ "DiscountType\tinteger\t\t\tnot null,"
						+ "DeductType\tvarchar(1)     null,"
						+ "DeductValue\tdecimal(15,2)\tnull,"
						+ "SalesmanId\t\tbigint\t\tnull,"
						+ "SalesmanCode\tvarchar(10)\t\tnull,"
						+ "FlavorsIds\tvarchar(20)\t\tnull,"
						+ "SalesmanAmt\tdecimal(15,2)\tnull,"
						+ "packageType\tvarchar(10)\t\tnull,"
						+ "ItemName\t\tnvarchar(40)\tnull,"
						+ "CategoryId\tbigint\t\t\tnot null,"
						+ "BakDiscountType\tinteger\t\tnull,"
						+ "BakSalePrice\tdecimal(15,2)\tnull,"
						+ "BakSaleMoney decimal(15,2)\tnull," + "BakDiscountType2\tinteger\t\tnull,"
						+ "BakSalePrice2\tdecimal(15,2)\tnull," + "Pic\t varchar(100) \tnull,"
						+ "Time\t    varchar(100) \tnull," + "BakFlavorAddAmount decimal(15,2)\tnull,"
						+ "FlavorAddAmount decimal(15,2)\tnull," +
						"BakSaleMoney2 decimal(15,2)\tnull,"
						+ "printNo varchar(2) null," + "isPrint varchar(2) null," + "isPrintKitBill varchar(2)\tnull,"
						+ "isDiscounted varchar(2) null," + "isLabelPrint varchar(2) null,"
						+ "isEstimateCleared varchar(2) null," + "packageItemId \tbigint \t\tnull,"
						+ "PackageSaleFlowId bigint\t\tnull,"
						+ "ItemSpecName\tvarchar(10)\t\tnull,"
						+ "Weighted     char(1)         null,"
						+ "SaleFlowIngredient nvarchar(256) null,"
						+"IngredientAmount decimal(16,2),"
						+"BakIngredientAmount decimal(16,2),"
						+"FlavorTemp nvarchar(256) null"+ " )";


				db.execSQL(createSQL);
			}

			// 支付流水表
			if (!tableExists(db, "PayFlows")) {
				Log.v("CreateTable", "PayFlows");

				String createSQL = "create table PayFlows (" + "Id\t\t\tinteger \tprimary key autoincrement,"
						+ "TenantId\t\tbigint \tnot null,"
						+ "BranchId\t\tbigint \tnot null,"
						+ "RowNo\t\tinteger \tnot null,"
						+ "PayFlag\t\tint\t\t\tnot null,"
						+ "PaymentId\tbigint\t\tnot null,"
						+ "PaymentCode\tvarchar(3)\t\tnull,"
						+ "PaymentName\tnvarchar(20)\tnull,"
						+ "CurrencyId\tbigint\t\tnot null,"
						+ "CurrencyCode\tvarchar(3)\t\tnull,"
						+ "CurrencyName\tnvarchar(15)\tnull,"
						+ "CurrencyRate\tdecimal(8,4)\tnull,"
						+ "PayAmt\t\tdecimal(15,2)\tnull,"
						+ "PayCardNo\tvarchar(24)\t\tnull,"
						+ "ChgAmount\tdecimal(15,2)\tnull,"
						+"BillNo \t\tvarchar(30) \tnull,"
						+"DataFlag\t\tint \t\t\tnull"
						+ " ) ";

				db.execSQL(createSQL);
			}

			// 商品规格表
			if (!tableExists(db, "ItemSpec")) {
				Log.v("CreateTable", "ItemSpec");

				String createSQL = "create table ItemSpec ("
						+ "Id\t\t\tinteger primary key autoincrement,"
						+ "TenantId     bigint  NOT NULL,"
						+ "BranchId     bigint  NOT NULL," + "ItemId\t\tbigint \tNOT NULL,"
						+ "SpecId\t\tbigint \tNOT NULL,"
						+ "SpecName     nvarchar(64)    NULL,"
						+ "Price\t\tdecimal(16,2)\tNOT NULL" + ")";

				db.execSQL(createSQL);
			}

			// 商品特价表
			if (!tableExists(db, "PromotionItems")) {
				Log.v("CreateTable", "PromotionItems");

				String createSQL = "create table PromotionItems ("
						+ "Id bigint NOT NULL,"
						+ "TenantId bigint NOT NULL,"
						+ "BranchId bigint NOT NULL,"
						+ "ItemCode bigint NOT NULL,"
						+ "SheetNo varchar(16) NULL,"
						+ "ModeType smallint NOT NULL,"
						+ "MemberCategoryId bigint NULL,"
						+ "BeginDate datetime NULL,"
						+ "EndDate datetime NULL,"
						+ "BeginTime smallint NULL,"
						+ "EndTime smallint NULL,"
						+ "Week tinyint NULL,"
						+ "ItemId bigint NOT NULL,"
						+ "ItemName nvarchar(64) not null,"
						+ "OriginalPrice money NULL,"
						+ "SpecialPrice money NULL,"
						+ "Discount smallint NULL,"
						+ "CategoryId bigint NULL,"
						+ "ScopeType tinyint NULL,"
						+ "constraint PK_PROMOTIONITEMS primary key (Id)" + " )";

				db.execSQL(createSQL);
			}

			// 创建桌台明细表
			if (!tableExists(db, "Tables")) {
				Log.v("CreateTable", "Tables");

				// The key is (Id, TenantId), which differs from TableAreas, where Id alone is the
				// key.
				String createSQL = "create table Tables (" + "Id\t\t\tbigint  NOT NULL,"
						+ "TenantId\t\tbigint \tNOT NULL,"
						+ "BranchId\t\tbigint \tNOT NULL," + "Name\t\t    varchar(50)\tnull,"
						+ "AreaId       varchar(20) null," + "Seats\t\tint      \tnull,"
						// 桌台人数
						+ "CurrentSeats\tint      \tnull,"
						// 开台日期
						+ "OpenDate     varchar(20) null,"
						// 状态
						+ "Status       smallint NOT NULL,"
						// 是否被占用
						+ "UseStatus    smallint not null,"
						// 主表id
						+ "MainTableId  long         null,"
						+ "Memo         nvarchar(50)," + "constraint   PK_PROMOTIONITEMS primary key (Id, TenantId)" + ")";

				db.execSQL(createSQL);
			}

			// 创建桌台备份表
			if (!tableExists(db, "BackUpTables")) {
				Log.v("CreateTable", "BackUpTables");

				// BackUpTables declares the same columns, types and key as Tables.
				String createSQL = "create table BackUpTables (" + "Id\t\t\tbigint  NOT NULL,"
						+ "TenantId\t\tbigint \tNOT NULL,"
						+ "BranchId\t\tbigint \tNOT NULL," + "Name\t\t    varchar(50)\tnull,"
						+ "AreaId       varchar(20) null," + "Seats\t\tint      \tnull,"
						// 桌台人数
						+ "CurrentSeats\tint      \tnull,"
						// 开台日期
						+ "OpenDate     varchar(20) null,"
						// 状态
						+ "Status       smallint NOT NULL,"
						// 是否被占用
						+ "UseStatus    smallint not null,"
						// 主表id
						+ "MainTableId  long         null,"
						+ "Memo         nvarchar(50)," + "constraint   PK_PROMOTIONITEMS primary key (Id, TenantId)" + ")";

				db.execSQL(createSQL);
			}

			// 桌台区域表
			if (!tableExists(db, "TableAreas")) {
				Log.v("CreateTable", "TableAreas");

				String createSQL = "create table TableAreas (" + "Id\t\t\tbigint  NOT NULL,"
						+ "TenantId\t\tbigint \tNOT NULL,"
						+ "BranchId\t\tbigint \tNOT NULL," + "Name\t\t    varchar(50)\tnull,"
						+ "constraint PK_TableAreas primary key (Id)" + ")";

				db.execSQL(createSQL);
			}

			// 创建记录表
			if (!tableExists(db, "records")) {
				Log.v("CreateTable", "records");

				String createSQL = "create table records(" + "Id       integer primary key autoincrement,"
						+ "name     varchar(50))";

				db.execSQL(createSQL);
			}

			// 会员信息表
			if (!tableExists(db, "MemberInfo")) {
				Log.v("CreateTable", "MemberInfo");

				String createSQL = "create table MemberInfo (" + "Id           bigint    NOT NULL,"
						+ "TenantId\t\tbigint \t  NOT NULL,"
						+ "BranchId\t\tbigint \t  NOT NULL,"
						+ "backId       bigint        null,"
						+ "Code         varchar(20)   null,"
						+ "Name         varchar(20)   null,"
						+ "Sex          varchar(5)    null,"
						+ "Birthday     varchar(20)   null,"

						+ "Phone        varchar(20)   null,"
						+ "Email        varchar(20)   null,"
						+ "AccountScore int           null,"

						+ "RemainScore  int           null,"
						+ "Status       varchar(5)    null,"
						+ "DiscountRate smallint      null,"

						+ "RemainAmt    varchar(20)   null,"
						+ "isSaving     varchar(5)    null,"
						+ "hasPwd       varchar(20)   null,"

						+ "categoryId   bigint        null,"
						+ "categoryName varchar(20)   null,"
						+ "categoryScheme varchar(5)  null,"

						+ "categoryDiscountRate smallint null,"
						+ "categoryIsCountScore varchar(5) null,"
						+ "constraint PK_MemberInfo primary key (Id)"
						+ ")";

				db.execSQL(createSQL);
			}


			// 配菜分类表
			if (!tableExists(db, "IngredientCategories")) {
				Log.v("CreateTable", "IngredientCategories");

				String createSQL = "create table IngredientCategories ("
						+ "Id        bigint      NOT NULL primary key,"
						+ "TenantId  bigint      NOT NULL,"
						+ "BranchId  bigint      NOT NULL,"
						+ "Name      varchar(60) null"
						+ ")";

				db.execSQL(createSQL);
			}

			// 配菜表
			if (!tableExists(db, "Ingredients")) {
				Log.v("CreateTable", "Ingredients");

				String createSQL = "create table Ingredients ("
						+ "Id         bigint        not null primary key,"
						+ "TenantId   bigint        not null,"
						+ "BranchId   bigint        not null,"
						+ "Name       nvarchar(60)  null,"
						+ "Price      decimal(16,2) null,"
						+ "CategoryId bigint        not null,"
						+ "SortNo     int           null"
						+ ")";

				db.execSQL(createSQL);
			}

			// 对单加收品项表PremiumItems
			if (!tableExists(db, "PremiumItems")) {

				Log.v("CreateTable", "PremiumItems");

				String sql = "create table PremiumItems ("
						+ "Id integer primary key autoincrement,"
						+ "TenantId      bigint     not null,"
						+ "BranchId      bigint     not null,"
						+ "PremiumId     bigint     not null,"
						+ "TableOrAreaId bigint     not null,"
						+ "RangeType     int        not null,"
						+ "PremiumType   int        not null,"
						+ "PremiumValue  decimal(16,2)  null,"
						+ "PremiumName   nvarchar(64)   null,"
						+ "ItemId        bigint     not null"
						+ ")";

				db.execSQL(sql);
			}

			//离线未传账单信息
			if (!tableExists(db, "NotNetBill")) {

				Log.v("CreateTable", "NotNetBill");

				// Every column except Id is nullable, and SaleMoney is stored as text rather than
				// as a decimal.
				String sql = "create table NotNetBill ("
							+"Id\t\t\tinteger \tprimary key autoincrement,"
				            + "BillNo\tvarchar(30)\t\tnull,"
							+ "Done\t     varchar(1)\t\tnull,"
							+ "ClientCode\tvarchar(30)\t\tnull,"
							+ "SaleWay\t\ttinyint \t null,"
							+ "SaleMoney\t\tvarchar(30) \t null,"
							+ "HexMemberId\t\tvarchar(30) \t null,"
							+ "SourceHexId\t\tvarchar(30)\t\t null,"
							+ "SourceBillNo\t     varchar(30)\t  null,"
							+ "Date\tvarchar(30)\t\tnull,"
							+ "CardNo\tvarchar(30)\t\tnull,"
							+ "IsTakeAway\ttinyint \tnull"
						+ " )";

				db.execSQL(sql);
			}

			// This message is logged on every run, including runs where all tables already existed
			// and nothing was created.
			Log.i("DbSQLite", "数据库表构建成功");
		}

		/**
		 * @function 检查现有数据库中某个表是否存在
		 * @param db
		 *            数据库
		 * @param tableName
		 *            表名（不区分大小写）
		 * @return 存在/true
		 */
		private synchronized boolean tableExists(SQLiteDatabase db, String tableName) {
			boolean returnBool = false;
			// name is compared through lower() with the lowered argument, so "operatorlog" and
			// "OperatorLog" both match. The [type] = 'table' filter keeps indexes and views with
			// the same name from counting.
			String strSql = "select [sql] from sqlite_master where [type] = 'table' and lower(name) = ? ";
			Cursor cursor = null;
			try {
				// tableName must not be null, because it is lowered before the query runs.
				cursor = db.rawQuery(strSql, new String[] { tableName.toLowerCase() });
				// Any row at all means the table exists; its sql column is never read.
				if (cursor.moveToNext()) {
					returnBool = true;
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return returnBool;
		}


	}

	/////////////////////////////////////////////////////////////////////
	// 实体数据库操作封装

	private static void queryItems(String queryStr, ArrayList<ItemDisplay> items, EnumSheetType type) throws Exception {
		Log.i("DbSQLite", "------------------queryItems-------------------");
		ItemDisplay hasSearchItemDisplay;
		// The list is cleared first, so it holds only the results of this search. If a read fails
		// part way, the rows added before the failure stay in it.
		items.clear();
		Cursor cur = null;

		try {
			// The search term is wrapped in % on both sides, so an empty queryStr matches every
			// item. A % or _ typed by the user acts as a wildcard, and SQLite LIKE ignores case
			// only for ASCII letters.
			String sql = "select * from Items " + "where code like ? " + "or name like ?";
			String likeArg = "%" + queryStr + "%";

			open();
			myBeginTransaction();
			cur = mDb.rawQuery(sql, new String[] { likeArg, likeArg });
			while (cur.moveToNext()) {

				Log.i("hasSearchItem>>>>>>>>", cur.getString(cur.getColumnIndex("Name")));
				hasSearchItemDisplay = new ItemDisplay();
				hasSearchItemDisplay.ItemId = cur.getLong(cur.getColumnIndex("Id"));
				hasSearchItemDisplay.ItemCode = cur.getString(cur.getColumnIndex("Code"));
				hasSearchItemDisplay.ItemName = cur.getString(cur.getColumnIndex("Name"));
				// SalePrice is read as a double, so decimal values come back as binary floating
				// point.
				hasSearchItemDisplay.SalePrice = cur.getDouble(cur.getColumnIndex("SalePrice"));
				hasSearchItemDisplay.pic = cur.getString(cur.getColumnIndex("Pic"));
				hasSearchItemDisplay.printNo = cur.getString(cur.getColumnIndex("PrintNo"));

				// contains() relies on ItemDisplay.equals, so rows are dropped as duplicates only
				// when equals treats them as equal.
				if (!items.contains(hasSearchItemDisplay)) {
					items.add(hasSearchItemDisplay);
				}
			}

			myCommitTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			myRollbackTransaction();
		} finally {
			if (cur != null) {
				cur.close();
			}
			close();
		}
	}

	/**
	 * The method is synchronized on the class, so two cleanups cannot run at the same time.
	 */
	public static synchronized void deletePosOperLogMonthAgo() {
		StringBuilder sqlScript = new StringBuilder();
		// datetime('now','-30 day') is computed by SQLite in UTC. Rows whose OperDate text cannot
		// be parsed by datetime() compare as NULL and are never deleted, so OperDate must be
		// stored in a format SQLite's date functions accept.
		sqlScript.append("DELETE FROM OperatorLog").append(" WHERE ")
				.append(" datetime(OperDate) <= datetime('now','-30 day')");

		try {
			open();
			myBeginTransaction();
			mDb.execSQL(sqlScript.toString());
			myCommitTransaction();

		} catch (Exception e) {
			e.printStackTrace();
			myRollbackTransaction();
		} finally {
			close();
		}
	}

	// 查询离线账单中包含该单号、末四位序号最大的单号，结果追加到StringBuffer
	public static void queryNotNetWrongMostNo(String currentBillNo,StringBuffer StringBuffer) throws Exception {
		String BillNoModel = "%" + currentBillNo + "%";
		String[] selectionArgs = { BillNoModel };

		Cursor cur = null;
		try {
			open();
			myBeginTransaction();
			// The LIKE pattern matches currentBillNo anywhere in BillNo, and any % or _ inside it
			// also acts as a wildcard. substr(BillNo,-4,4) takes the last four characters, and the
			// sort compares them as text. This gives numeric order only when the suffixes are the
			// same width: among 0007, 0012 and 0009, 0012 comes first.
			cur = mDb.rawQuery("select BillNo from NotNetBill a  where  a.BillNo like ? order by substr(BillNo,-4,4) desc", selectionArgs);

			// Only the top row is read, and the buffer is appended to rather than replaced. If
			// nothing matches, the buffer is left as the caller passed it.
			if (cur.moveToNext()) {
				StringBuffer.append(cur.getString(0));
			}

			myCommitTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			myRollbackTransaction();
		} finally {
			if (cur != null) {
				cur.close();
			}
			close();
		}
	}

}
