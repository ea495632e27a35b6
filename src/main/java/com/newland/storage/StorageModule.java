/*
 * Implements the storage interface by turning each call into a request object, running it through
 * the inherited execute method and unwrapping the matching response. Record calls (add, fetch,
 * count, update, initialize) address a named storage area, while file calls address a path with an
 * offset, length or size. The read-file and write-file calls turn a null response into a failure
 * result instead of reading from it. initializeRecord reports success as a boolean by catching any
 * exception from execute. No state is kept between calls beyond the device context handed to the
 * superclass.
 */
package com.newland.storage;

import com.newland.impl.command.storage.AddRecordRequest;
import com.newland.impl.command.storage.AddRecordRequest.AddRecordResponse;
import com.newland.impl.command.storage.FetchRecordCountRequest;
import com.newland.impl.command.storage.FetchRecordCountRequest.FetchRecordCountResponse;
import com.newland.impl.command.storage.FetchRecordRequest;
import com.newland.impl.command.storage.FetchRecordRequest.FetchRecordResponse;
import com.newland.impl.command.storage.InitializeRecordRequest;
import com.newland.impl.command.storage.ReadFileRequest;
import com.newland.impl.command.storage.ReadFileRequest.ReadFileResponse;
import com.newland.impl.command.storage.UpdateRecordRequest;
import com.newland.impl.command.storage.UpdateRecordRequest.UpdateRecordResponse;
import com.newland.impl.command.storage.WriteFileRequest;
import com.newland.impl.command.storage.WriteFileRequest.WriteFileResponse;
import com.newland.mtype.ModuleType;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.storage.ReadFileResult;
import com.newland.mtype.module.common.storage.Storage;
import com.newland.mtype.module.common.storage.StorageResult;
import com.newland.mtype.module.common.storage.WriteFileResult;
import com.newland.mtypex.AbstractModule;
import com.newland.mtypex.DeviceContext;

public class StorageModule extends AbstractModule implements Storage {

	private DeviceLogger logger = DeviceLoggerFactory
			.getLogger(StorageModule.class);

	public StorageModule(DeviceContext context) {
		super(context);
	}

	@Override
	public StorageResult addRecord(String storageName, byte[] data) {
		AddRecordRequest addRecordRequest = new AddRecordRequest(storageName, data);
		// The cast expects execute to return the response type paired with AddRecordRequest, and
		// the device's outcome comes back as a StorageResult.
		AddRecordResponse response = (AddRecordResponse) this.execute(addRecordRequest);
		return response.getResult();
	}

	@Override
	public byte[] fetchRecord(String storageName, int recordIndex,
			String searchKey, String orderType) {
		// recordIndex, searchKey and orderType are forwarded unchanged, so how a record is located
		// is decided by the request and the device, not here.
		FetchRecordRequest fetchRecordRequest = new FetchRecordRequest(storageName, recordIndex, searchKey, orderType);
		FetchRecordResponse response = (FetchRecordResponse) this.execute(fetchRecordRequest);
		return response.getRecord();
	}

	@Override
	public int fetchRecordCount(String storageName) {
		FetchRecordCountRequest fetchRecordCountRequest = new FetchRecordCountRequest(storageName);
		FetchRecordCountResponse response = (FetchRecordCountResponse) this.execute(fetchRecordCountRequest);
		return response.getCount();
	}

	@Override
	public String getExModuleType() {
		// Null means no extended module type applies, which matches isStandardModule returning
		// true.
		return null;
	}

	@Override
	public ModuleType getStandardModuleType() {
		return ModuleType.COMMON_STORAGE;
	}

	@Override
	public boolean initializeRecord(String storageName, int recordIndexOfStart,
			int blockCountOfOneRecord, int totalBLockCount, int keySize,
			int keyOffset) {
		// Any exception thrown while executing becomes false, and the response is never inspected,
		// so a call that completes counts as success.
		try {
			this.execute(new InitializeRecordRequest(storageName,
					recordIndexOfStart, blockCountOfOneRecord, totalBLockCount,
					keySize, keyOffset));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public boolean isStandardModule() {
		return true;
	}

	@Override
	public ReadFileResult readFile(String filePath, int readOffset, int length) {
		ReadFileRequest readFileRequest = new ReadFileRequest(filePath, readOffset, length);
		ReadFileResponse response = (ReadFileResponse) this.execute(readFileRequest);
		// A null response yields CMD_READFILE_FAILED with length -1 and null data, so callers test
		// the result code rather than catch an exception.
		if(response!=null){
			return new ReadFileResult(response.getResultCode(), response.getLength(), response.getData());
		}
		return new ReadFileResult(ReadFileResult.ReadFileResultCode.CMD_READFILE_FAILED, -1, null);
	}

	@Override
	public StorageResult updateRecord(String storageName, int recordIndex,
			String searchKey, String orderType, byte[] data) {
		// Takes the same locating arguments as fetchRecord, plus the replacement data.
		UpdateRecordRequest updateRecordRequest = new UpdateRecordRequest(storageName, recordIndex,
				searchKey, orderType, data);
		UpdateRecordResponse response= (UpdateRecordResponse) this.execute(updateRecordRequest);
		return response.getResult();
	}

	@Override
	public WriteFileResult writeFile(String filePath, int fileSize,
			byte[] content) {
		WriteFileRequest writeFileRequest = new WriteFileRequest(filePath, fileSize, content);
		WriteFileResponse response = (WriteFileResponse) this.execute(writeFileRequest);
		// A null response is reported as CMD_WRITE_FAILED; otherwise the device's result code is
		// wrapped unchanged.
		if(response!=null){
			return new WriteFileResult(response.getResultCode());
		}else{
			return new WriteFileResult(WriteFileResult.WriteFileResultCode.CMD_WRITE_FAILED);
		}
	}
}
