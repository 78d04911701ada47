/*
 * Connects a host over SSH and then loads its host information, reducing any failure to a numeric
 * error code, with 0 meaning success; a separate call releases the host's sockets afterwards.
 */
package com.huawei.dm.tools.common;

import static com.huawei.dm.tools.exception.ErrorCodeConstants.CONNECT_USERORPASSWORD_ERROR;
import static com.huawei.dm.tools.exception.ErrorCodeConstants.HOST_NOT_EXIST;
import static com.huawei.dm.tools.exception.ErrorCodeConstants.INSTALLING_TIMEOUT;

import com.huawei.dm.tools.bean.Host;
import com.huawei.dm.tools.bean.InstallServers;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.log.LogUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 主机连接类，用于建立和断开主机的SSH连接
 */
public class HostConnent {
	private static final Logger LOGGER = LogManager.getLogger(HostConnent.class);
	/**
	 * 连接Scoket连接
	 * 
	 * @param host:需要Scoket的主机
	 * @return 错误码，0表示成功
	 */
	public static long connectSshSocket(final Host host) {
		// A null host is rejected before any connection attempt and reported as HOST_NOT_EXIST.
		if (null == host) {
			LOGGER.error("host is null");
			return HOST_NOT_EXIST;
		}
		try {
			host.connectSshSocket();
		} catch (Exception e) {
			LogUtil.logException(LOGGER, e);
			LOGGER.error(e);
			if (InstallServers.isIsSuConnectSocket()) {
				return CONNECT_USERORPASSWORD_ERROR;
			}
			if (InstallServers.isHasSudoRootPermission()) {
				return CONNECT_USERORPASSWORD_ERROR;

			}

			return CONNECT_USERORPASSWORD_ERROR;
		}

		// Host information is read only after the socket connect succeeded; a CustomException
		// carrying INSTALLING_TIMEOUT keeps that code, while any other failure becomes
		// CONNECT_USERORPASSWORD_ERROR.
		try {
			host.getHostInfo();
		} catch (final Exception e) {
			LogUtil.logException(LOGGER, e);
			if(e instanceof CustomException && ((CustomException)e).getErrorId() == INSTALLING_TIMEOUT) {
				return INSTALLING_TIMEOUT;
			}
			return CONNECT_USERORPASSWORD_ERROR;
		}
		return 0;
	}

	/**
	 * 断开Scoket连接
	 * 
	 * @param host:需要Scoket的主机
	 */
	public static void disConnectSshSocket(final Host host) {
		// Unlike connectSshSocket, there is no null check, so the caller must pass a non-null
		// host.
		host.disconnectAllSocket();
	}

}
