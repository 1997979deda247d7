/*
 * Audit action names; each is printed first in an audit log line.
 */
package ru.galtatra.etp.hsmgui.core.log;

/**
 * Действия журнала аудита
 */
public enum LogAction {
	EMV_ROOT_CERTIFICATE_CREATE,
	EMV_DEP_CERTIFICATE_CREATE,
	EMV_CERTIFICATE_DOWNLOAD
}
