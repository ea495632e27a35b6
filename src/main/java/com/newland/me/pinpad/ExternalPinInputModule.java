/*
 * Drives an external PIN pad in one of two ways, chosen by the pinpadType field. For PP60, each
 * interface method builds a command object and runs it through the inherited execute,
 * executeWithTimeout or executeAsync calls. For SP10, the module talks to the pad directly over a
 * serial port using hand-built frames of STX, a two-byte length, the body, an XOR checksum and
 * ETX. Most SP10 helpers send one frame with transceive, then send a second with
 * transceiveWithTimeout and compare the last byte of its reply with a status code such as 0xAA or
 * 0x02. The baudrate and portSettings fields are shared serial settings: pinPadPortInit sets them
 * and every open of the port applies them. Key, PIN and MAC data cross the link as nibble letters,
 * built by toNibbleLetters and undone by fromNibbleLetters.
 */
package com.newland.me.pinpad;

import android.content.Context;

import com.newland.me.command.pinpad.CalcMacCommand;
import com.newland.me.command.pinpad.DecryptCommand;
import com.newland.me.command.pinpad.EncryptCommand;
import com.newland.me.command.pinpad.LoadMainKeyCommand;
import com.newland.me.command.pinpad.LoadWorkingKeyCommand;
import com.newland.me.command.pinpad.PinInputCommand;
import com.newland.me.command.pinpad.PortInitCommand;
import com.newland.me.command.pinpad.UniversalTransmissionCommand;
import com.newland.me.serial.Uart3Port;
import com.newland.mtype.DeviceInvokeException;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.externalPin.BaudrateType;
import com.newland.mtype.module.common.externalPin.DataBitType;
import com.newland.mtype.module.common.externalPin.ExtTransResult;
import com.newland.mtype.module.common.externalPin.ExternalPinInput;
import com.newland.mtype.module.common.externalPin.ExternalPinpadType;
import com.newland.mtype.module.common.externalPin.OddEvenCheckType;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.EncryptType;
import com.newland.mtype.module.common.pin.KeyManageType;
import com.newland.mtype.module.common.pin.MacAlgorithm;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.pin.StopBitType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.util.Dump;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.DeviceConnection;
import com.newland.mtypex.DeviceEventSupport;
import com.newland.mtypex.command.CommandResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Implements the ExternalPinInput interface. Each public operation branches on pinpadType, and any
 * type other than PP60 or SP10 falls through both branches, so the method returns null or does
 * nothing.
 */
public class ExternalPinInputModule extends AbstractDeviceModule implements ExternalPinInput {
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    private static final int HEADER_SIZE = 6;

    /**
     * Holds the PP60 PIN-entry command currently in flight so cancelPinInput can cancel it. Both
     * startExternalPinInput overloads set it; the SP10 paths never touch it.
     */
    private PinInputCommand pendingInput;

    /**
     * 串口波特率(默认115200）
     */

    private int baudrate = 115200;
    /**
     * 串口参数
     */

    private String portSettings = "";

    /**
     * Defaults to PP60. Only setPinpadType changes it, and the value is read again on every call,
     * so switching types affects the next operation without rebuilding the module.
     */
    private ExternalPinpadType pinpadType = ExternalPinpadType.PP60;

    /**
     * 日志管理器
     */
    private DeviceLogger logger = DeviceLoggerFactory.getLogger(ExternalPinInputModule.class);
    /**
     * Assigned only by the two-argument constructor. Every SP10 serial helper dereferences it, so
     * those paths need a module built with a Context.
     */
    private Uart3Port serialPort;

    /**
     * Leaves serialPort unset, so only the PP60 command paths, which go through the inherited
     * connection, are usable with this constructor.
     */
    public ExternalPinInputModule(DeviceConnection typeName){
        super(typeName);
    }

    public ExternalPinInputModule(DeviceConnection typeName, Context context){
        super(typeName);
        serialPort = Uart3Port.getInstance(context);
    }

    /**
     * XORs every byte from start to end inclusive, which is why callers pass length minus one as
     * end. Example: {0x01, 0x02, 0x04} over 0..2 gives 0x01^0x02^0x04 = 0x07.
     */
    private static final byte xorChecksum(byte[] frame, int start, int end){
        byte checksum = frame[start];
        for(int i=start+1;i<=end;i++){
            checksum ^= frame[i];
            checksum = (byte) (checksum & 0xff);
        }
        return checksum;
    }

    /**
     * Sends one framed command and returns the body of the pad's reply, or null on any read
     * failure. The port is opened with the current baudrate and portSettings and is closed on
     * every return path. Input is flushed before writing so that bytes left over from an earlier
     * exchange are not taken for this reply.
     */
    private byte[] transceive(byte[] data){
        serialPort.openAndConfigure(baudrate, portSettings.getBytes());
        byte[] buffer = buildFrame(data);
        logger.debug("send:" + buffer.length);
        serialPort.flushInput();
        serialPort.write(buffer, 0);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // Counts read attempts, not seconds. The counter is checked before the STX test, so a
        // start byte that arrives on the 61st read is discarded and the method returns null.
        int maxTimeout = 60;        //总超时时间
        int timeout = 0;
        while(true)
        {
            byte[] stx = new byte[1];
            int result = serialPort.read(stx, 1, 1);
            if (++timeout > maxTimeout) {
                logger.debug("read timeout");
                serialPort.closePort();
                return null;
            }
            if (result >= 0 && result == 1 && stx[0] == STX) {
                try {
                    bos.write(stx);
                } catch (IOException e) {
                    logger.error("bos write excetion", e);
                    serialPort.closePort();
                    return null;
                }
                break;//读到0x2，退出循环

            }
        }

        byte[] lenBuf = new byte[2];
        if (serialPort.read(lenBuf, 2, 60) != 2) {
            //如果读不到数据则超时返回
            serialPort.closePort();
            return null;
        }
        try {
            bos.write(lenBuf);
        } catch (IOException e) {
            logger.error("bos write excetion", e);
            serialPort.closePort();
            return null;
        }
        // The length is big-endian. For example, length bytes 0x01 0x2C give 300.
        int contentLen = ((lenBuf[0] & 0xff) << 8) + (lenBuf[1] & 0xff);//计算长度

        // Reads contentLen plus one byte, covering the body and one trailing byte, in pieces of at
        // most 1024 bytes. For contentLen 2500 it reads 1024, 1024 and then 453, which is 2501
        // bytes in total.
        for (int offset = 0; offset < contentLen + 1; offset += 1024) {
            int currreadlen = (contentLen + 1 - offset >= 1024) ? 1024 : (contentLen + 1 - offset); //计算实际该读入的字节数

            byte[] temp = new byte[currreadlen];
            if (serialPort.read(temp, currreadlen, 60) != currreadlen) {
                serialPort.closePort();
                return null;
            }
            try {
                bos.write(temp);
            } catch (IOException e) {
                logger.error("bos write excetion", e);
                serialPort.closePort();
                return null;
            }
        }

        byte[] resp = bos.toByteArray();
        if (resp == null) {
            serialPort.closePort();
            return null;
        }

        logger.debug("recv:" + resp.length);

        // The buffer was built starting with the STX byte, so this scan stops at index 0.
        // Everything after it is measured from that position.
        int i;
        for (i = 0; i < resp.length; ++i) {
            if (resp[i] == STX) {
                break;//去掉无用数据
            }
        }
        //检测拆完长度

        if (i + 2 + 1 > resp.length) {
            serialPort.closePort();
            return null;
        }

        // Re-reads the same big-endian length from the assembled buffer, so it equals contentLen
        // above.
        int len = ((resp[i + 1] & 0xff) << 8) + (resp[i + 2] & 0xff);
        //长度检测
        if (i + 2 + len + 1 + 1 > resp.length) {
            serialPort.closePort();
            return null;
        }

        byte[] retData = new byte[len];
        // Copies only the body that follows STX and the two length bytes. The trailing byte read
        // after the body is not part of the result. For example, a 4-byte body sits in a 1+2+4+1 =
        // 8 byte buffer and is copied from index 3.
        System.arraycopy(resp, i + 2 + 1, retData, 0, len);

        serialPort.closePort();
        return retData;
    }

    /**
     * Keeps only the low 16 bits, high byte first. For example, 60 gives {0x00, 0x3C} and 300
     * gives {0x01, 0x2C}. A negative byte argument sign-extends, so -1 gives {0xFF, 0xFF}.
     */
    private static final byte[] shortToBytes(int value) {
        byte[] buffer = new byte[2];
        buffer[0] = (byte) ((value >> 8) & 0xFF);
        buffer[1] = (byte) (value & 0xFF);
        return buffer;
    }

    /**
     * Lays out STX, a two-byte length, three sequence bytes, the body, the checksum and ETX. The
     * length field counts the sequence bytes plus the body: a 4-byte body gives len 7 and a
     * 1+2+7+1+1 = 12 byte frame.
     */
    private byte[] buildFrame(byte[] body){
        int len = 3+body.length;
        byte[] frame = new byte[1+2+len+1+1];
        int idx = 0;
        frame[idx++] = STX;
        byte[] tempLen = shortToBytes(len);
        System.arraycopy(tempLen,0,frame,idx,tempLen.length);
        idx+=2;
        //帧序号
        System.arraycopy(new byte[]{},0,frame,idx,3);
        idx+=3;
        //帧内容
        System.arraycopy(body,0,frame,idx,body.length);
        idx+=body.length;

        //异或校验
        byte[] lrc = new byte[len];
        System.arraycopy(new byte[]{},0,lrc,0,3);
        System.arraycopy(body,0,lrc,3,body.length);
        // The checksum covers the sequence slot and the body only. STX, the length bytes and ETX
        // are excluded, matching what xorChecksum sees in lrc.
        byte lrcSum = xorChecksum(lrc, 0, lrc.length - 1);
        logger.debug("" + (lrc == null ? "null" : String.valueOf(lrc.length)));

        frame[idx++] = lrcSum;

        frame[idx++] = ETX;

        return frame;
    }

    /**
     * Works like transceive, with three differences. The frame has no sequence bytes, so the
     * length field equals data.length; for 6 data bytes it is 1+2+6+1+1 = 11 bytes long. timeout1
     * is both the number of single-byte reads allowed while waiting for STX and the wait value
     * passed to the later reads. Running out of STX attempts throws instead of returning null.
     */
    private byte[] transceiveWithTimeout(byte[] data, int timeout1){
        serialPort.openAndConfigure(baudrate , portSettings.getBytes());
        byte[] buffer = new byte[1+2+data.length+1+1];
        int idx = 0;
        buffer[idx++] = STX;
        byte[] tempData = shortToBytes(data.length);
        System.arraycopy(tempData,0,buffer,idx,tempData.length);
        idx+=2;
        //帧内容
        System.arraycopy(data,0,buffer,idx,data.length);
        idx+=data.length;

        //异或校验
        byte lrcSum = xorChecksum(data, 0, data.length - 1);
        logger.debug("" + (data == null ? "null" : String.valueOf(data.length)));

        buffer[idx++] = lrcSum;

        buffer[idx++] = ETX;

        logger.debug("send:" + buffer.length);
        serialPort.flushInput();
        serialPort.write(buffer, 0);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        int maxTimeout = timeout1;        //总超时时间
        int timeout = 0;
        while(true)
        {
            byte[] stx = new byte[1];
            int result = serialPort.read(stx, 1, 1);
            timeout++;
            if (timeout > maxTimeout){
                logger.debug("read timeout");
                serialPort.closePort();
                // Every other failure in this method returns null. Only exhausting the STX polling
                // throws, so callers can tell a silent pad apart from a malformed reply.
                throw new ProcessTimeoutException("读串口数据超时");
            }

            if (result >=0 && result == 1 && stx[0] == STX) {

                try {
                    bos.write(stx);
                } catch (IOException e) {
                    logger.error("bos write excetion", e);
                    serialPort.closePort();
                    return null;
                }
                break;//读到0x2，退出循环
            }

        }

        byte[] lenBuf = new byte[2];
        // The same caller-supplied value bounds the length read and each body chunk, where
        // transceive uses a fixed 60.
        if (serialPort.read(lenBuf, 2, timeout1) != 2) {
            //如果读不到数据则超时返回
            serialPort.closePort();
            return null;
        }
        try {
            bos.write(lenBuf);
        } catch (IOException e) {
            logger.error("bos write excetion", e);
            serialPort.closePort();
            return null;
        }
        int contentLen = ((lenBuf[0] & 0xff) << 8) + (lenBuf[1] & 0xff);//计算长度

        for (int offset = 0; offset < contentLen + 1; offset += 1024) {
            int currreadlen = (contentLen + 1 - offset >= 1024) ? 1024 : (contentLen + 1 - offset); //计算实际该读入的字节数

            byte[] temp = new byte[currreadlen];
            if (serialPort.read(temp, currreadlen, timeout1) != currreadlen) {
                serialPort.closePort();
                return null;
            }
            try {
                bos.write(temp);
            } catch (IOException e) {
                logger.error("bos write excetion", e);
                serialPort.closePort();
                return null;
            }
        }
        byte[] resp = bos.toByteArray();
        if (resp == null) {
            serialPort.closePort();
            return null;
        }

        logger.debug("recv:" + resp.length);

        int i;
        for (i = 0; i < resp.length; ++i) {
            if (resp[i] == STX) {
                break;//去掉无用数据
            }
        }
        //检测拆完长度

        if (i + 2 + 1 > resp.length) {
            serialPort.closePort();
            return null;
        }

        int contentlen = ((resp[i + 1] & 0xff) << 8) + (resp[i + 2] & 0xff);
        //长度检测
        if (i + 2 + contentlen + 1 + 1 > resp.length) {
            serialPort.closePort();
            return null;
        }

        byte[] retData = new byte[contentlen];
        System.arraycopy(resp, i + 2 + 1, retData, 0, contentlen);
        serialPort.closePort();
        return retData;
    }

    //主密钥索引0-167，工作密钥索引0或1
    public void startAccountPinInput(int minLen, int maxLen, int keyType, int mainKeyIndex, int workingKeyIndex, String account, int timeout, DeviceEventListener<PinInputEvent> listener) {
        //配置密钥
        boolean activeResult = activateWorkingKey(keyType, mainKeyIndex, workingKeyIndex);

        //密码长度配置
        boolean setresult = setPinLengthRange(minLen, maxLen);

        //如果失败
        if(!activeResult){
            // Key activation and length setup both run before any of these checks, so the pad is
            // contacted even when an index is then rejected. Only the first failing condition, in
            // the order shown, is reported to the listener, and the method then returns without
            // reading a PIN.
            listener.onEvent(new PinInputEvent(new DeviceInvokeException("激活工作密钥失败")), null);
        }
        else if(!setresult){
            listener.onEvent(new PinInputEvent(new DeviceInvokeException("设置密码长度失败")), null);
        }
        //密钥索引检测
        else if (mainKeyIndex < 0 || mainKeyIndex > 167) {
            listener.onEvent(new PinInputEvent(new DeviceInvokeException("主密钥索引不在0-167范围内")), null);
        }
        else if (workingKeyIndex < 0 || workingKeyIndex > 1) {
            listener.onEvent(new PinInputEvent(new DeviceInvokeException("工作密钥索引不是0或者1")), null);
        }
        else {
            //是否带卡号
            if (account == null || "".equals(account)) {
                logger.debug("不带主账号加密");
                // Sixteen '0' characters stand in for the account, so the twelve characters taken
                // below are all '0'.
                account = "0000000000000000";
            } else {
                // Pads on the right with '0' up to 16 characters. For example, "1234567890"
                // becomes "1234567890000000". Accounts of 16 characters or more are kept as they
                // are.
                if (account.length() < 16) {
                    int num = 16 - account.length();
                    for (int i = 0; i < num; i++) {
                        account = account + "0";
                    }
                }
            }
            // Takes characters 3 through 14, which is twelve characters. For example,
            // "6222021234567890123" yields "202123456789".
            String accountNo2 = account.substring(3,15);

            //写卡号
            byte[] set_account = new byte[17];
            // The frame is three header bytes, twelve account characters, CR and LF: 3 + 12 + 2 =
            // 17 bytes, matching the array size.
            int p = 0;
            set_account[p++] = 0x1b;
            set_account[p++] = 0x58;//'X'
            set_account[p++] = 0x30;
            System.arraycopy(accountNo2.getBytes(),0,set_account,p,12);
            p+=12;
            //回车
            set_account[p++] = 0x0d;
            set_account[p] = 0x0a;

            // The reply to the account frame is not checked; the flow continues straight to the
            // PIN read.
            transceive(set_account);

            // The timeout goes big-endian into bytes 2 and 3 of each read command. For example, 60
            // becomes 0x00 0x3C.
            byte[] checkTime = shortToBytes(timeout);
            try {
                //读密码指令
                byte[] readpin = new byte[]{(byte) 0xC0, 0x02, checkTime[0], checkTime[1], (byte) 0x00, (byte) 0x01};
                // The same timeout value also bounds the STX polling inside transceiveWithTimeout.
                // Running out of attempts there throws, and the catch block below handles it.
                byte[] respData = transceiveWithTimeout(readpin, timeout);
                logger.debug((respData == null ? "null" : ISOUtils.hexString(respData)) + "");

                // Only the last byte of the reply decides the outcome. A null reply makes
                // respData.length throw, which lands in the catch block below and resets the pad.
                if (Arrays.equals(new byte[]{respData[respData.length - 1]}, new byte[]{0x55})) {
                    //密码键盘按了返回键
                    logger.debug("");
                    // An event with no arguments is the same form the PP60 paths use when the user
                    // cancels.
                    listener.onEvent(new PinInputEvent(), null);
                } else if (Arrays.equals(new byte[]{respData[respData.length - 1]}, new byte[]{0x56})) {
                    //密码键盘按了确认键
                    logger.debug("");
                    listener.onEvent(new PinInputEvent(PinInputEvent.NotifyStep.ENTER), null);
                } else if (Arrays.equals(new byte[]{respData[respData.length - 1]}, new byte[]{(byte) 0x02})) {
                    //密码键盘返回密码数据
                    logger.debug("");

                    //先读密码长度
                    respData = transceiveWithTimeout(new byte[]{(byte) 0xC0, 0x02, checkTime[0], checkTime[1], (byte) 0x00, (byte) 0x01}, timeout);

                    // The last byte of the second reply is taken as the number of PIN nibble
                    // letters to fetch.
                    byte passwdLen = respData[respData.length - 1];
                    logger.debug(passwdLen + "");

                    // The letter count is widened to two bytes and placed where the earlier
                    // commands carry 0x00 0x01, asking the pad for that many bytes.
                    byte[] len = shortToBytes(passwdLen);

                    //再读密码数据
                    respData = transceiveWithTimeout(new byte[]{(byte) 0xC0, 0x02, checkTime[0], checkTime[1], len[0], len[1]}, timeout);

                    byte[] passwd = new byte[passwdLen];

                    // The PIN letters are the last passwdLen bytes of the reply. For example, 12
                    // letters decode through fromNibbleLetters into a 6-byte block.
                    System.arraycopy(respData, respData.length - passwdLen, passwd, 0, passwdLen);

                    // The reported length is the letter count passwdLen, not the decoded byte
                    // count.
                    listener.onEvent(new PinInputEvent(passwdLen, fromNibbleLetters(passwd, passwdLen), null), null);
                } else {
                    listener.onEvent(new PinInputEvent(new DeviceInvokeException("")), null);
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Tests the exception's cause rather than the exception itself. Both branches
                // reset the pad and always deliver exactly one event to the listener.
                if (e.getCause() instanceof ProcessTimeoutException) { //超时引起的异常，复位密码键盘
                    this.resetPinpad();
                    this.resetPinpad();
                    listener.onEvent(new PinInputEvent(new ProcessTimeoutException("")), null);
                } else {
                    this.resetPinpad();
                    listener.onEvent(new PinInputEvent(new DeviceInvokeException("" + e)), null);
                }
            }
        }
    }

    /**
     * Sends an empty-body frame with transceive and ignores its reply. It then reads a status with
     * a 60-attempt limit and reports true only when that reply's last byte is 0xAA.
     */
    public boolean resetPinpad(){
        boolean result = true;
        //模块复位
        byte[] temp = new byte[]{};
        transceive(temp);
        byte[] resp = transceiveWithTimeout(new byte[]{}, 60);
        // A null reply or any other last byte yields false. The reply is logged in hex so the
        // unexpected status can be seen.
        if (resp != null && Arrays.equals(new byte[]{resp[resp.length-1]}, new byte[]{(byte) 0xAA})){
            logger.debug("复位密码键盘成功");
        }else {
            logger.debug("" + (resp == null ? "null" : ISOUtils.hexString(resp)));
            result = false;
        }
        return result;
    }

    /**
     * For mode 0 or above, sends six bytes: ESC, 'R', the mode byte as two nibble letters, CR and
     * LF. For example, mode 5 is sent as 'A' 'F'. The mode is cast to a byte first, so 300 becomes
     * 0x2C and is sent as 'C' 'M'. A negative mode sends an empty body. Success is judged by the
     * same 0xAA status rule as resetPinpad.
     */
    public boolean setDisplayMode(int mode){
        boolean result = true;
        byte[] temp;
        int index = 0;
        byte[] respData;
        if (mode >= 0){
            temp = new byte[6];
            temp[index++] = 0x1B;
            temp[index++] = 'R';

            byte[] temp1 = new byte[]{((byte) mode)};
            System.arraycopy(toNibbleLetters(temp1,1),0,temp,index,2);
            temp[index+2] = 0x0D;
            temp[index+3] = 0x0A;
        }else {
            temp = new byte[]{};
        }

        transceive(temp);
        respData = transceiveWithTimeout(new byte[]{}, 60);
        if (respData != null && Arrays.equals(new byte[]{respData[respData.length-1]}, new byte[]{(byte) 0xAA})){
            logger.debug("");
        }else {
            logger.debug("" + (respData == null ? "null" : ISOUtils.hexString(respData)));
            result = false;
        }

        return result;
    }

    //设置输入密码长度范围，最小值和最大值0-30
    public boolean setPinLengthRange(int minPasswdLen, int maxPasswdLen){
        // Accepts only 0 <= min < max <= 30; for example (4, 4) and (4, 31) both return false
        // without contacting the pad. The maximum is sent first, and the minimum is sent only
        // after the maximum is acknowledged with 0xAA. Each value travels as the middle byte of a
        // five-byte body.
        boolean result = true;
        if (maxPasswdLen > minPasswdLen && minPasswdLen >= 0 && minPasswdLen <= 30 && maxPasswdLen >= 0 && maxPasswdLen <= 30){
            int index = 0;
            byte[] temp = new byte[5];
            System.arraycopy(new byte[]{}, 0, temp,index,2);
            index += 2;
            temp[index++] = (byte)maxPasswdLen;
            System.arraycopy(new byte[]{}, 0, temp,index,2);
            index += 2;
            // A failed maximum skips the minimum entirely, so the pad keeps its previous minimum.
            transceive(temp);
            byte[] respData = transceiveWithTimeout(new byte[]{}, 60);
            if (respData != null && Arrays.equals(new byte[]{respData[respData.length-1]}, new byte[]{(byte) 0xAA})){
                logger.debug("设置最大密码长度成功");
                index = 0;
                temp = new byte[5];
                System.arraycopy(new byte[]{}, 0, temp,index,2);
                index += 2;
                temp[index++] = (byte)minPasswdLen;
                System.arraycopy(new byte[]{}, 0, temp,index,2);
                index += 2;
                // The minimum uses the same exchange. A failure here still leaves the new maximum
                // applied on the pad.
                transceive(temp);
                respData = transceiveWithTimeout(new byte[]{}, 60);
                if (respData != null && Arrays.equals(new byte[]{respData[respData.length-1]}, new byte[]{(byte) 0xAA})){
                    logger.debug("设置最小密码长度成功");

                }else {
                    logger.debug("设置最小密码长度失败，响应结果" + (respData == null ? "null" : ISOUtils.hexString(respData)));
                    result = false;
                }
            }else {
                logger.debug("设置最大密码长失败，结果" + (respData == null ? "null" : ISOUtils.hexString(respData)));
                result = false;
            }
        }else {
            logger.debug("");
            result = false;
        }
        return result;
    }

    /**
     * Sends ESC, 'A', the two indices and two trailing bytes. The indices are cast to bytes
     * without range checks, so 167 travels as 0xA7. The mode argument is not placed in the frame.
     * The result is true only on a 0xAA status.
     */
    public boolean activateWorkingKey(int mode, int masterKeyIndex, int workingKeyIndex){
        boolean result = true;
        byte[] temp = new byte[6];
        int index = 0;
        temp[index++] = 0x1B;
        temp[index++] = 'A';
        temp[index++] = (byte)masterKeyIndex;
        temp[index++] = (byte)workingKeyIndex;
        System.arraycopy(new byte[]{}, 0, temp,index,2);
        index += 2;
        logger.debug("激活工作密钥的数据：" + ISOUtils.hexString(temp));

        transceive(temp);
        byte[] respData = transceiveWithTimeout(new byte[]{}, 60);

        if (respData != null && Arrays.equals(new byte[]{respData[respData.length-1]}, new byte[]{(byte) 0xAA})){
            logger.debug("激活工作密钥成功");
        }else {
            logger.debug("" + (respData == null ? "null" : ISOUtils.hexString(respData)));
            result = false;
        }
        return result;
    }

    /**
     * Validates in this order: main index 0-167, working index 0 or 1, then key length 8 or 16.
     * Each rejection returns false without contacting the pad.
     */
    public boolean downloadWorkingKey(int mainKeyIndex, int workingKeyIndex, byte[] secretKey){
        boolean result = true;
        byte[] temp;

        int index = 0;
        byte[] respData;

        //主密钥索引检测
        if (mainKeyIndex < 0 || mainKeyIndex > 167){
            logger.error("-----------参数错误，主密钥索引不在0-167范围内");
            result = false;
        }
        //工作密钥索引检测
        else if (workingKeyIndex < 0 || workingKeyIndex > 1){
            logger.error("-----------参数错误，工作密钥索引不是0或者1");
            result = false;
        }
        else if (secretKey.length != 8 && secretKey.length != 16){
            logger.error("-----------参数错误,密钥长度不为8或者16");
            result = false;
        }else {
            // Sized as five header bytes, two nibble letters per key byte, then CR LF. A 16-byte
            // key gives 5 + 32 + 2 = 39 bytes.
            temp = new byte[5 + secretKey.length * 2 + 2];
            temp[index++] = 0x1B;
            temp[index++] = 'S';
            temp[index++] = (byte) mainKeyIndex;
            temp[index++] = (byte) workingKeyIndex;
            // The length byte counts nibble letters, so it is 16 or 32, not the raw key length.
            temp[index++] = (byte) (secretKey.length * 2);

            byte[] temp1 = toNibbleLetters(secretKey,secretKey.length );

            System.arraycopy(temp1, 0, temp, index, temp1.length);
            index+=temp1.length;
            temp[index++] = 0x0D;
            temp[index] = 0x0A;

            transceive(temp);
            respData = transceiveWithTimeout(new byte[]{}, 60);

            if (respData != null && Arrays.equals(new byte[]{respData[respData.length-1]}, new byte[]{(byte) 0xAA})){
                logger.debug("装载工作密钥成功");
            }else {
                logger.error("" + (respData == null ? "null" : ISOUtils.hexString(respData)));
                result = false;
            }
        }

        return result;
    }

    /**
     * Checks the index range and that the key is non-null, and returns false without contacting
     * the pad on either failure. It then issues a display-mode command and the key frame, and
     * reports success only on a 0xAA status.
     */
    public boolean downloadMainKey(byte[] masterKey, int masterKeyIndex){
        boolean result = true;
        byte[] temp;
        int index = 0; byte[] respData;
        //主密钥索引检测
        if (masterKeyIndex < 0 || masterKeyIndex > 167){
            logger.error("-----------参数错误,主密钥索引不在0-167范围内");
            result = false;
        }else if (masterKey == null){
            logger.error("-----------参数错误，主密钥值为空");
            result = false;
        }
        else {
            // The key index is reused as the display mode. Its boolean result is ignored, so a
            // failure there does not stop the key load.
            setDisplayMode(masterKeyIndex);

            // The 35 covers ESC, 'M' and the index byte plus 32 letters from the fixed 16-byte
            // block below. The key letters and two trailing bytes follow. A 16-byte key gives 35 +
            // 32 + 2 = 69 bytes.
            temp = new byte[35 + masterKey.length * 2 + 2];
            temp[index++] = 0x1B;
            temp[index++] = 'M';
            temp[index++] = (byte) masterKeyIndex;

            byte[] kcv = new byte[16];
            for (int i=0;i<16;i++){
                kcv[i] = 0x38;
            }
            byte[] temp1 = toNibbleLetters(kcv,kcv.length);

            System.arraycopy(temp1, 0,temp, index,temp1.length);
            index += temp1.length;
            byte[] temp2 = toNibbleLetters(masterKey,masterKey.length);
            System.arraycopy(temp2, 0,temp, index,temp2.length);
            index += temp2.length;
            System.arraycopy(new byte[]{}, 0,temp, index,2);
            index += 2;
            transceive(temp);
            respData = transceiveWithTimeout(new byte[]{}, 60);
            if (respData != null && Arrays.equals(new byte[]{respData[respData.length-1]}, new byte[]{(byte) 0xAA})){
                logger.debug("装载主密钥成功");

            }else {
                logger.error("" + (respData == null ? "null" : ISOUtils.hexString(respData)));
                result = false;
            }
        }
        return result;
    }

    /**
     * Activates the key, then validates the indices. The activation result is ignored, and an
     * index out of range throws DeviceInvokeException after the activation frame has already been
     * sent. The MAC is read in three steps: a status that must end in 0x02, a reply whose last
     * byte is the MAC letter count, and the letters themselves.
     */
    public byte[] calcSp10Mac(int mode, int masterKeyIndex, int workingKeyIndex, int macMode, byte[] data){
        byte[] result = null;
        //密钥激活
        activateWorkingKey(mode, masterKeyIndex, workingKeyIndex);
        //密钥索引检测
        if (masterKeyIndex < 0 || masterKeyIndex > 167) {
            throw new DeviceInvokeException("主密钥索引不在0-167范围内");
        }
        if (workingKeyIndex < 0 || workingKeyIndex > 1) {
            throw new DeviceInvokeException("工作密钥索引不是0或者1");
        }

            //计算报文验证码
            int i = 0;
            // Sized as ESC, 'T' and the mode byte, two letters per data byte, then CR LF. For 8
            // data bytes that is 3 + 16 + 2 = 21 bytes.
            byte[] buffer1 = new byte[3 + data.length * 2 + 2];
            buffer1[i++] = 0x1B;
            buffer1[i++] = 'T';

            //模式设置
            buffer1[i++] = (byte) macMode;
            byte[] temp7 = toNibbleLetters(data, data.length);
            System.arraycopy(temp7, 0, buffer1, i, data.length * 2);
            i += data.length * 2;
            buffer1[i++] = 0x0D;
            buffer1[i] = 0x0A;

            //先写
            logger.debug("" + ISOUtils.hexString(buffer1));
            transceive(buffer1);

            byte[] byteMac = transceiveWithTimeout(new byte[]{}, 60);
            logger.debug(byteMac == null ? "null" : ISOUtils.hexString(byteMac));
            //读MAC
            if (Arrays.equals(new byte[]{byteMac[byteMac.length - 1]}, new byte[]{(byte) 0x02})) {
                logger.debug("");
            } else {
                return null;
            }
            //记录MAC长度
            byte[] byteMacLen = transceiveWithTimeout(new byte[]{}, 60);
            byte rlMacLen = byteMacLen[byteMacLen.length - 1];
            logger.debug(rlMacLen + "");

            byte[] len = shortToBytes(rlMacLen);

            //再读MAC数据
            byteMac = transceiveWithTimeout(new byte[]{(byte) 0xC0, 0x02, (byte) 0x00, (byte) 0x3C, len[0], len[1]}, 60);

            logger.debug(byteMac == null ? "null" : ISOUtils.hexString(byteMac));

            //MAC值
            temp7 = new byte[rlMacLen];
            // The MAC letters are the last rlMacLen bytes of the reply. For example, 16 letters
            // decode to an 8-byte MAC.
            System.arraycopy(byteMac, byteMac.length - rlMacLen, temp7, 0, rlMacLen);

            logger.debug((fromNibbleLetters(temp7, rlMacLen) == null ?
                                  "null" :
                                  ISOUtils.hexString(fromNibbleLetters(temp7, rlMacLen))));
            result = fromNibbleLetters(temp7, rlMacLen);

        return result;
    }

    /**
     * Returns null when activation fails or when the first status does not end in 0x02. Otherwise
     * it follows the same status, length and data read sequence as calcSp10Mac. encrypt uses this
     * path for SP10 ECB.
     */
    public byte[] calcDesMac(int mode, int masterKeyIndex, int workingKeyIndex, byte[] data){
        byte[] result;

        //激活工作密钥
        if (activateWorkingKey(mode, masterKeyIndex, workingKeyIndex)){

        } else {
            //密钥激活失败
            logger.error("");
            return null;
        }

        //计算报文验证码
        int i = 0;
        // Sized as ESC, 'H', the '1' type byte and a length byte, two letters per data byte, then
        // CR LF. For 8 data bytes that is 4 + 16 + 2 = 22 bytes.
        byte[] buffer1 = new byte[4+data.length*2+2];
        buffer1[i++] = 0x1B;
        buffer1[i++] = 'H';

        //MAC类型
        buffer1[i++] = '1';

        //数据长度
        buffer1[i++] = (byte)(data.length*2);
        //数据
        byte[] temp7 = toNibbleLetters(data, data.length);
        System.arraycopy(temp7,0,buffer1,i,data.length*2);
        i+=data.length*2;

        buffer1[i++] = 0x0D;
        buffer1[i] = 0x0A;

        //先写
        transceive(buffer1);

        byte[] byteMac = transceiveWithTimeout(new byte[]{}, 60);
        logger.debug((byteMac == null ? "null" : ISOUtils.hexString(byteMac)));
        //读MAC
        if (Arrays.equals(new byte[]{byteMac[byteMac.length - 1]}, new byte[]{(byte) 0x02})){

        }else {
            logger.error("des计算，响应格式不对，是0x02开头");
            return null;
        }

        //记录MAC长度
        byte[] byteMacLen = transceiveWithTimeout(new byte[]{}, 60);

        byte rlMacLen = byteMacLen[byteMacLen.length - 1];
        logger.debug(rlMacLen + "");

        byte[] len = shortToBytes(rlMacLen);

        //再读MAC数据
        byteMac = transceiveWithTimeout(new byte[]{(byte) 0xC0, 0x02, (byte) 0x00, (byte) 0x3C, len[0], len[1]}, 60);

        logger.debug((byteMac == null ? "null" : ISOUtils.hexString(byteMac)));
        //MAC值
        temp7 = new byte[rlMacLen];
        System.arraycopy(byteMac, byteMac.length - rlMacLen, temp7, 0, rlMacLen);
        logger.debug((fromNibbleLetters(temp7, rlMacLen) == null ? "null" : ISOUtils.hexString(fromNibbleLetters(temp7, rlMacLen))));
        result = fromNibbleLetters(temp7, rlMacLen);
        return result;
    }

    /**
     * Splits each of the first len bytes into its high nibble and then its low nibble, adding 65
     * to each, so every output byte falls in 'A' to 'P'. For example, 0x3F becomes 'D' 'P'. The
     * output is always twice len.
     */
    public byte[] toNibbleLetters(byte[] bs, int len){
        byte[] letters = new byte[len*2];
        int index = 0;
        for (int i = 0;i < len;i++){
            letters[index++] = (byte)(((bs[i] & 0xF0) >> 4) + 65);
            letters[index++] = (byte)((bs[i] & 0x0F) + 65);
        }
        return letters;
    }

    /**
     * Reverses toNibbleLetters: each pair of letters rebuilds one byte, so the output holds len/2
     * bytes. For example, "DP" gives 0x3F. A len over 256 is logged and returns null. Callers pass
     * letter counts read from the pad.
     */
    public byte[] fromNibbleLetters(byte[] bs, int len){
        byte[] letters = null;
        if (len > 256){
            logger.error("转换数据长度大于256");
        }else {
            letters = new byte[len/2];
            int index = 0;
            for (int i = 0;i < len;i++){
                byte b = (byte)(bs[i] - 65);
                if (i%2 == 0){
                    // An even position starts a new byte with its high nibble, and the following
                    // odd position ORs in the low nibble and moves on to the next byte.
                    letters[index] = (byte)(b << 4);
                }else {
                    letters[index] = (byte)((b & 0x0F) | (letters[index]));
                    index++;
                }
            }
        }
        return letters;
    }

    /**
     * For PP60, runs a CalcMacCommand and returns its MAC. For SP10, X99 and ECB map to MAC modes
     * 0 and 1 of calcSp10Mac with mode 0x31. Any other algorithm throws.
     */
    @Override
    public byte[] calcMac(MacAlgorithm algorithm, WorkingKey mkey, byte data[],
            int keyType) {
        byte result[] = null;

        if(pinpadType == ExternalPinpadType.PP60){
            CalcMacCommand e = new CalcMacCommand(algorithm, mkey,
                    data, keyType);
            CalcMacCommand.Response r = (CalcMacCommand.Response) execute(e);
            result = r.getMac();
        }else if(pinpadType == ExternalPinpadType.SP10){
            if(algorithm==MacAlgorithm.MAC_X99){
                // keyType goes in the master-key-index position and mkey.getIndex() in the
                // working-key-index position. calcSp10Mac checks these ranges after activating the
                // key.
                result = calcSp10Mac(0x31, keyType, mkey.getIndex(),0,data);
            }else if(algorithm==MacAlgorithm.MAC_ECB){
                result = calcSp10Mac(0x31, keyType, mkey.getIndex(), 1, data);
            }else{
                throw new UnsupportedOperationException("不支持该算法，只支持x99和ecb");
            }
        }

        return result;
    }

    /**
     * For PP60, clears pendingInput before cancelling, so a repeated call finds null and does
     * nothing. For SP10, cancelling means resetting the pad over the serial link.
     */
    @Override
    public void cancelPinInput() {

        if(pinpadType == ExternalPinpadType.PP60){
            if (pendingInput != null) {
                PinInputCommand input = pendingInput;
                pendingInput = null;
                input.cancel();
            }
        }else if(pinpadType == ExternalPinpadType.SP10){
            resetPinpad();
        }
    }

    /**
     * Only PP60 can decrypt. SP10 throws UnsupportedOperationException, and other types return
     * null.
     */
    @Override
    public byte[] decrypt(WorkingKey mkey, EncryptType ptype, byte data[],
                          byte iv_sp10[], int keyType) {
        byte result[] = null;
        if(pinpadType == ExternalPinpadType.PP60){
            DecryptCommand e = new DecryptCommand(mkey, ptype,
                    data, iv_sp10, keyType);
            DecryptCommand.Response r = (DecryptCommand.Response) execute(e);
            result = r.getResult();
        }else if(pinpadType == ExternalPinpadType.SP10){
            throw new UnsupportedOperationException("不支持解密操作");

        }
        return result;
    }

    /**
     * For SP10, only ECB is accepted, and it is served by calcDesMac with mode 0x31, keyType as
     * the master index and mkey.getIndex() as the working index. Other encrypt types throw.
     */
    @Override
    public byte[] encrypt(WorkingKey mkey, EncryptType ptype, byte data[],
                          byte iv_sp10[], int keyType) {
        byte result[] = null;
        if(pinpadType == ExternalPinpadType.PP60){
            EncryptCommand e = new EncryptCommand(mkey, ptype,
                    data, iv_sp10, keyType);
            EncryptCommand.Response r = (EncryptCommand.Response) execute(e);
            result = r.getResult();

        }else if(pinpadType == ExternalPinpadType.SP10){
            if(ptype == EncryptType.ENCRYPT_ECB){
                result = calcDesMac(0x31,keyType,mkey.getIndex(),data);
            }else{
                throw new UnsupportedOperationException("不支持该加密方式，只支持ECB");
            }

        }

        return result;
    }

    /**
     * requestMode is read as a duration in timeUnit and converted to milliseconds for the command.
     * The execution is allowed 3000 ms more than that; for example, 10 with SECONDS waits up to
     * 13000 ms. A null response gives null. SP10 throws.
     */
    @Override
    public ExtTransResult extKeyboardUnvTransmission(int commond,
                                                     int requestMode, TimeUnit timeUnit, byte data[]) {

        ExtTransResult resp = null;
        if(pinpadType == ExternalPinpadType.PP60){
            long timeout = timeUnit.toMillis(requestMode);
            UniversalTransmissionCommand e = new UniversalTransmissionCommand(commond, (int)timeout, data);
            UniversalTransmissionCommand.Response r = (UniversalTransmissionCommand.Response) executeWithTimeout(e,
                    3000L + timeout, TimeUnit.MILLISECONDS);
            resp = r == null ? null : new ExtTransResult(r.getResponseCode(),r.getResponseData());
        }else if(pinpadType == ExternalPinpadType.SP10){
            throw new UnsupportedOperationException("");

        }
        return resp;
    }

    @Override
    public String getExModuleType() {
        return null;
    }

    @Override
    public ModuleType getStandardModuleType() {
        return ModuleType.EXTERNAL_PININPUT;
    }

    @Override
    public boolean isStandardModule() {
        return true;
    }

    /**
     * For PP60, loads the key with a 5-second limit, throws DeviceRTException -103 unless the
     * answer code is "00", and returns the pad's check value. For SP10, channel becomes the master
     * key index of downloadMainKey. A false result throws the same -103 code, and a successful
     * SP10 load returns null because no check value is read.
     */
    @Override
    public byte[] loadMainKey(int channel, byte key[]) {
        byte checkValue[] = null;
        if(pinpadType == ExternalPinpadType.PP60){
            LoadMainKeyCommand e = new LoadMainKeyCommand(channel, key);
            LoadMainKeyCommand.Response r = (LoadMainKeyCommand.Response) executeWithTimeout(e, 5L,
                    TimeUnit.SECONDS);
            String answerCode = r.getAnswerCode();
            if (!"00".equals(answerCode)) {
                throw new DeviceRTException(
                        -103,
                        "load main key failed: AnswerCode = " + answerCode);
            }
            checkValue = r.getCheckValue();

            logger.debug("load mk check:" + Dump.getHexDump(checkValue));

        }else if(pinpadType == ExternalPinpadType.SP10){
            if(!downloadMainKey(key, channel)){
                throw new DeviceRTException(
                        -103,
                        "load main key failed");
            }
        }

        return checkValue;
    }

    /**
     * Mirrors loadMainKey. PP60 returns the check value after a "00" answer. SP10 delegates to
     * downloadWorkingKey, does not use type, and returns null on success. Either path throws
     * DeviceRTException -103 on failure.
     */
    @Override
    public byte[] loadWorkingKey(WorkingKeyType type, int mkIndex, int wkIndex,
                                 byte keyvalue[]) {
        byte checkValue[] = null;
        if(pinpadType == ExternalPinpadType.PP60){
            LoadWorkingKeyCommand e = new LoadWorkingKeyCommand(type, mkIndex, wkIndex, keyvalue);
            LoadWorkingKeyCommand.Response r = (LoadWorkingKeyCommand.Response) execute(e);
            String answerCode = r.getAnswerCode();
            if (!answerCode.equals("00")) {
                throw new DeviceRTException(
                        -103,
                        "load working key failed: AnswerCode = " + answerCode);
            }
            checkValue = r.getCheckValue();

            logger.debug("load wk check:" + Dump.getHexDump(checkValue));
        }else if(pinpadType == ExternalPinpadType.SP10){
            if(!downloadWorkingKey(mkIndex, wkIndex, keyvalue)){
                throw new DeviceRTException(
                        -103,
                        "load working key failed");
            }
        }

        return checkValue;

    }

    /**
     * For PP60, sends the settings to the pad as a PortInitCommand. For SP10, nothing is sent;
     * only the baudrate and portSettings fields change, and they take effect the next time a
     * serial helper opens the port.
     */
    @Override
    public void pinPadPortInit(BaudrateType baudrate, DataBitType dataBit,
                               OddEvenCheckType parityCheck, StopBitType stopBit) {

        if(pinpadType == ExternalPinpadType.PP60){
            PortInitCommand e = new PortInitCommand(baudrate, dataBit, parityCheck, stopBit);
            execute(e);

        }else if(pinpadType == ExternalPinpadType.SP10){
            //波特率
            switch (baudrate){
                // A value not listed in this switch leaves the previous baudrate in place,
                // initially 115200.
                case BPS300:
                    this.baudrate = 300;
                    break;
                case BPS1200:
                    this.baudrate = 1200;
                    break;
                case BPS2400:
                    this.baudrate = 2400;
                    break;
                case BPS4800:
                    this.baudrate = 4800;
                    break;
                case BPS7200:
                    this.baudrate = 7200;
                    break;
                case BPS9600:
                    this.baudrate = 9600;
                    break;
                case BPS19200:
                    this.baudrate = 19200;
                    break;
                case BPS38400:
                    this.baudrate = 38400;
                    break;
                case BPS57600:
                    this.baudrate = 57600;
                    break;
                case BPS115200:
                    this.baudrate = 115200;
                    break;
            }

            String dataBits = "";
            //数据位
            switch (dataBit){
                case DATA_BIT_8:
                    dataBits = "";
                    break;
                case DATA_BIT_7:
                    dataBits = "";
                    break;
                case DATA_BIT_6:
                    dataBits = "";
                    break;
                case DATA_BIT_5:
                    dataBits = "";
                    break;
            }

            String parity = "";
            //校验位
            switch (parityCheck){
                case NO_CHECK:
                    parity = "";
                    break;
                case EVEN:
                    parity = "";
                    break;
                case ODD:
                    parity = "";
                    break;
            }

            // Defaults to "1" so an unmatched stop-bit value still yields a usable string.
            String stopBits = "1";
            switch (stopBit){
                case STOP_BIT_TWO:
                    stopBits = "2";
                    break;
                case STOP_BIT_ONE_POINT_FIVE:
                    stopBits = "1.5";
                    break;
                case STOP_BIT_ONE:
                    stopBits = "1";
                    break;
            }

            // The settings string ends with two 'N' characters. With the values assigned above,
            // STOP_BIT_TWO produces "2NN" and STOP_BIT_ONE_POINT_FIVE produces "1.5NN".
            portSettings = dataBits + parity + stopBits + "N" + "N";

            logger.debug(portSettings + "" + this.baudrate);
        }
    }



    @Override
    public void setPinpadType(ExternalPinpadType pinpadType) {

        this.pinpadType = pinpadType;

    }

    /**
     * Blocking PP60 PIN entry. The timeout is truncated to whole seconds, so 1500 ms becomes 1,
     * and the wait allows 3 seconds beyond it. Return code 6 maps to a cancelled event, and a
     * notification or null response gives null. SP10 throws.
     */
    @Override
    public PinInputEvent startExternalPinInput(WorkingKey workingKey,
                                               KeyManageType keyManageType, AccountInputType accountInputType,
                                               String accountNo, int inputmaxLen, byte writecard[],
                                               boolean preCardSign, long timeout, TimeUnit timeUnit,
                                               int writecardKeyType) {
        PinInputEvent result = null;

        if(pinpadType == ExternalPinpadType.PP60){
            int timeoutSeconds = (int) timeUnit.toSeconds(timeout);
            // The command is kept in pendingInput before executing so that cancelPinInput on
            // another thread can reach it while this call blocks.
            pendingInput = new PinInputCommand(workingKey, keyManageType,
                    accountInputType, accountNo, inputmaxLen, writecard,
                    preCardSign, timeoutSeconds, writecardKeyType);
            CommandResponse r = executeWithTimeout(pendingInput,
                    timeoutSeconds + 3, TimeUnit.SECONDS);
            if (r == null) {
                result = null;
            } else if (r instanceof PinInputCommand.Notification) {
                logger.debug("not support notification using blocking method!");
                result = null;
            } else {
                PinInputCommand.Result keyOutEvent = (PinInputCommand.Result) r;
                if (6 == keyOutEvent
                        .getReturnCode()) {
                    logger.debug("user cancel input:return code:"
                            + keyOutEvent.getReturnCode());
                    result = new PinInputEvent();
                } else {
                    result = new PinInputEvent(keyOutEvent.getPinLength(),
                            keyOutEvent.getPinBlock(), null);
                }
            }

        }else if(pinpadType == ExternalPinpadType.SP10){

            throw new UnsupportedOperationException("不支持该方法");


        }

        return result;
    }

    /**
     * For PP60, starts the command asynchronously and converts each response into a PinInputEvent
     * through the converter below. For SP10, only MKSK is supported. The SP10 path runs
     * startAccountPinInput on the calling thread, so the listener is called before this method
     * returns.
     */
    @Override
    public void startExternalPinInput(WorkingKey workingKey,
                                      KeyManageType keyManageType, AccountInputType accountInputType,
                                      String accountNo, int inputmaxLen, byte writecard[],
                                      boolean preCardSign, long timeout, TimeUnit timeUnit,
                                      int writecardKeyType,
                                      final DeviceEventListener<PinInputEvent> listener) {

        if(pinpadType == ExternalPinpadType.PP60){
            int timeoutSeconds = (int) timeUnit.toSeconds(timeout);
            final PinInputCommand req = new PinInputCommand(workingKey, keyManageType,
                    accountInputType, accountNo, inputmaxLen, writecard,
                    preCardSign, timeoutSeconds, writecardKeyType);
            executeAsync(req, timeoutSeconds + 3,
                    TimeUnit.SECONDS, listener, new DeviceEventSupport.EventConverter() {
                        public PinInputEvent toPinInputEvent(
                                CommandResponse resp) {
                            PinInputEvent evt;
                            try {
                                // handleResponse may return null, which is treated as a successful
                                // cancel. Any exception thrown during conversion is wrapped into
                                // an error event instead of escaping to the async machinery.
                                resp = ExternalPinInputModule.this.handleResponse(resp);
                                if (resp == null) {
                                    // 成功取消
                                    evt = new PinInputEvent();
                                } else if (resp instanceof PinInputCommand.Notification) {
                                    // 响应notfication通知
                                    PinInputCommand.Notification notification = (PinInputCommand.Notification) resp;
                                    // Notify type 13 maps to ENTER and 10 to BACKSPACE. Any other
                                    // type becomes an error event that shows the type byte in hex.
                                    if (notification.getNotifyType() == 13) {
                                        // 按了确认键
                                        evt = new PinInputEvent(
                                                PinInputEvent.NotifyStep.ENTER);
                                    } else if (notification.getNotifyType() == 10) {
                                        // 按了清除键
                                        evt = new PinInputEvent(
                                                PinInputEvent.NotifyStep.BACKSPACE);
                                    } else {
                                        evt = new PinInputEvent(
                                                new DeviceInvokeException(
                                                        "unknown notification type!"
                                                                + Dump.getHexDump(new byte[] { (byte) notification
                                                                .getNotifyType() })));
                                    }
                                } else {
                                    // 输密码返回
                                    PinInputCommand.Result KeyboardEnterEvent = (PinInputCommand.Result) resp;
                                    // As in the blocking overload, return code 6 is a user cancel.
                                    // Every other result carries the PIN length and block.
                                    if (6 == KeyboardEnterEvent
                                            .getReturnCode()) {
                                        logger.debug("user cancel input:return code:"
                                                + KeyboardEnterEvent.getReturnCode());
                                        evt = new PinInputEvent();
                                    } else {
                                        evt = new PinInputEvent(
                                                KeyboardEnterEvent.getPinLength(),
                                                KeyboardEnterEvent.getPinBlock(), null);
                                    }
                                }
                            } catch (Exception e) {
                                evt = new PinInputEvent(e);
                            }
                            return evt;
                        }

                        @Override
                        public DeviceEvent toEvent(
                                CommandResponse message) {
                            return toPinInputEvent(message);
                        }
                    });

            // Assigned after executeAsync returns, so a cancel issued before this line finds the
            // previous value of pendingInput.
            pendingInput = req;
        }else if(pinpadType == ExternalPinpadType.SP10){
            if(keyManageType == KeyManageType.MKSK){
                if(accountInputType == AccountInputType.USE_ACCOUNT){
                    try {
                        // The minimum length is fixed at 4 and the key type at 0x31.
                        // writecardKeyType is used as the main key index and workingKey.getIndex()
                        // as the working key index.
                        startAccountPinInput(4, inputmaxLen, 0x31, writecardKeyType,
                                workingKey.getIndex(), accountNo, (int) timeUnit.toSeconds(timeout), listener);
                    } catch (Exception e) {
                        listener.onEvent(new PinInputEvent(e), null);
                    }
                }else if(accountInputType == AccountInputType.UNUSE_ACCOUNT){
                    try {
                        // Passing null as the account makes startAccountPinInput substitute an
                        // all-'0' account.
                        startAccountPinInput(4, inputmaxLen,0x31,writecardKeyType,workingKey.getIndex(),null,
                                (int) timeUnit.toSeconds(timeout), listener);
                    } catch (Exception e) {
                        listener.onEvent(new PinInputEvent(e), null);
                    }
                }
                else {
                    throw new UnsupportedOperationException(accountInputType+"不支持该账户模式，只支持带主账号或者不带主账号");
                }
            }else {
                throw new UnsupportedOperationException("");
            }
        }
    }

    @Override
    public void startExternalPlainPinInput(int minLen, int maxLen, final int timeout,
                                           final DeviceEventListener<PinInputEvent> listener) {
        // Uses the same 0 <= min < max <= 30 rule as setPinLengthRange. On failure, the listener
        // gets an error event and no serial exchange follows.
        boolean result = setPinLengthRange(minLen,maxLen);

        if (result){

        }else {
            logger.error("设置密码长度失败");
            listener.onEvent(new PinInputEvent(new DeviceInvokeException("设置密码长度错误")), null);
            return;
        }
        //启动明文方式输密码
        transceive(new byte[]{});
        // The timeout argument serves two roles: it bounds each STX poll as a count of read
        // attempts, and it is sent to the pad big-endian through checkTime.
        try {
            byte respData[] = this.transceiveWithTimeout(new byte[]{}, timeout);

            // The first status byte chooses the branch: 0xAA continues to the PIN read, 0x55
            // reports a cancel, and 0x56 or any other value reports an error. A null reply throws
            // into the catch block below.
            if (Arrays.equals(new byte[]{respData[respData.length-1]}, new byte[]{(byte) 0xAA})){
                //响应成功
                logger.debug("明文方式输密码正确");
                transceive(new byte[]{});

                byte[] checkTime = shortToBytes(timeout);

                respData = this.transceiveWithTimeout(new byte[]{}, timeout);
                // After the second exchange, only a reply ending in 0x02 leads to the length and
                // data reads.
                if (Arrays.equals(new byte[]{respData[respData.length-1]}, new byte[]{(byte) 0x02})){
                    //密码键盘返回密码数据
                    logger.debug("");

                    //先读密码长度
                    respData = transceiveWithTimeout(new byte[]{}, timeout);

                    // As in startAccountPinInput, the last byte is the letter count, and it is
                    // widened into bytes 4 and 5 of the data request.
                    byte passwdLen = respData[respData.length - 1];
                    logger.debug(passwdLen + "");

                    byte[] len = shortToBytes(passwdLen);

                    //再读密码数据
                    respData = this.transceiveWithTimeout(new byte[]{(byte) 0xC0, 0x02, checkTime[0], checkTime[1], len[0], len[1]}, timeout);

                    byte[] passwd = new byte[passwdLen];

                    // The PIN letters are the tail of the reply. For example, 8 letters decode
                    // into 4 bytes, while passwdLen is reported as the length.
                    System.arraycopy(respData, respData.length - passwdLen, passwd, 0, passwdLen);

                    listener.onEvent(new PinInputEvent(passwdLen,fromNibbleLetters(passwd,passwdLen),null), null);


                }else {
                    listener.onEvent(new PinInputEvent(new DeviceInvokeException("输密码响应格式错误，不是0x02开头")), null);
                }
            }else if (Arrays.equals(new byte[]{respData[respData.length-1]}, new byte[]{(byte) 0x55})){
                logger.debug("");
                listener.onEvent(new PinInputEvent(), null);
            }
            else if (Arrays.equals(new byte[]{respData[respData.length-1]},new byte[]{(byte)0x56})){
                // Unlike startAccountPinInput, where 0x56 produces an ENTER notification, here
                // 0x56 produces an error event.
                logger.debug("");
                listener.onEvent(new PinInputEvent(new DeviceInvokeException("")), null);
            }
            else{
                listener.onEvent(new PinInputEvent(new DeviceInvokeException("")), null);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Matches the recovery in startAccountPinInput. A cause of ProcessTimeoutException
            // triggers two resets and a timeout event, and anything else triggers one reset and an
            // error event carrying the exception text.
            if (e.getCause() instanceof ProcessTimeoutException){ //超时引起的异常，复位密码键盘
                this.resetPinpad();
                this.resetPinpad();
                listener.onEvent(new PinInputEvent(new ProcessTimeoutException("")), null);
            }else{
                this.resetPinpad();
                listener.onEvent(new PinInputEvent(new DeviceInvokeException(""+e)), null);
            }
        }
    }
}
