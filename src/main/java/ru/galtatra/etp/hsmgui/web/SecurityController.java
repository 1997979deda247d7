/*
 * Stores an exception's message as the audit message; a null message is stored as null.
 */
package ru.galtatra.etp.hsmgui.web;

import javax.servlet.http.HttpServletRequest;

/**
 * Контроллер с аудитом ошибок
 */
public abstract class SecurityController extends BaseController {

	protected void setAuditAttributes(HttpServletRequest request, Exception e) {
		setAuditAttributes(request, e.getMessage());
	}
}
