/*
 * Serves EMV certificates from EmvService to the web UI: it lists them as JSON and downloads a
 * single certificate or a certificate chain, either raw or Base64-encoded. The list endpoints
 * write JSON straight to the servlet response stream with a new ObjectMapper. The download
 * endpoints set the content type from the base64 path flag and record an audit message through
 * setAuditAttributes, which the AuditMethod annotation ties to a LogAction.
 */
package ru.galtatra.etp.hsmgui.web;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import ru.galtatra.etp.hsmgui.core.entities.root.EmvCertificateEntity;
import ru.galtatra.etp.hsmgui.core.log.LogAction;
import ru.galtatra.etp.hsmgui.core.service.root.EmvService;
import ru.galtatra.etp.hsmgui.log.AuditMethod;

/**
 * Контроллер для просмотра и выгрузки сертификатов ЕМВ
 */
@Controller
@RequestMapping("emv-cert")
public class EmvCertController extends BaseController {

	private static final Logger LOG = LoggerFactory.getLogger(EmvCertController.class);
	
	@Autowired
	public EmvService emvService;
	
	/**
	 * certType goes to the service unchanged; elsewhere in this class the same service call takes
	 * an ordinal of EmvCertificateEntity.CertificateType, so the number follows that enum's
	 * ordinal order.
	 */
	@RequestMapping("/getEmvCerts/{certType}")
	public @ResponseBody List<EmvCertificateEntity> getEmvCertList(@PathVariable Integer certType, 
			HttpServletResponse response) throws Exception {

		ObjectMapper mapper = new ObjectMapper();

		List<EmvCertificateEntity> lstCert = emvService.getCertificateList(certType);
		
		mapper.writeValue(response.getOutputStream(), lstCert);

		return lstCert;
	}

		
	@RequestMapping("/getOwnCerts")
	public @ResponseBody List<EmvCertificateEntity> getOwnCertList(HttpServletResponse response) throws Exception {

		ObjectMapper mapper = new ObjectMapper();
		// Same as getEmvCertList with the type fixed to the ordinal of CertificateType.ROOT;
		// reordering the enum constants would change which certificates this returns.
		List<EmvCertificateEntity> lstCert = emvService.getCertificateList(EmvCertificateEntity.CertificateType.ROOT.ordinal());
		mapper.writeValue(response.getOutputStream(), lstCert);

		return lstCert;
	}

	
	/**
	 * Both content types are declared so that a request accepting either variant matches; the one
	 * actually used comes from the flag, e.g. /viewCert/true/5 gives
	 * "application/octet-stream;base64".
	 */
	@RequestMapping(value = "/viewCert/{base64}/{certId}", 
			produces = {"application/octet-stream", "application/octet-stream;base64"} )
	@ResponseBody
	@AuditMethod(action = LogAction.EMV_CERTIFICATE_DOWNLOAD)
	public byte[] getCert(@PathVariable Long certId, @PathVariable Boolean base64, 
			HttpServletRequest request, HttpServletResponse response) throws Exception {

		response.setContentType(
				base64 ? "application/octet-stream;base64" : "application/octet-stream");


		byte[] result = emvService.getCertificateEncoded(certId, base64, request.getRemoteUser());
		setAuditAttributes(request, "Выгружен сертификат с id " + certId);
		return result;
	}

	@RequestMapping("/exportCert/{base64}/{certId}")
	@AuditMethod(action = LogAction.EMV_CERTIFICATE_DOWNLOAD)
	public void exportCertFile(@PathVariable Long certId, @PathVariable Boolean base64, 
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		EmvCertificateEntity cert = emvService.getCertificate(certId);
		LOG.info(String.format("Пользователь '%s' экспортировал сертификат c S/N = %s, (ID=%d)",
				request.getRemoteUser(), cert.getSerialNumber(), cert.getId()));
		response.setContentType(
				base64 ? "application/octet-stream;base64" : "application/octet-stream");

		// Bouncy Castle's Base64.encode returns the encoded ASCII as bytes, so both branches
		// produce a byte[] for the copy below.
		byte[] certData = base64 ? Base64.encode(cert.getCertData()) : cert.getCertData();
		setAuditAttributes(request, "Выгружен сертификат с id " + certId);
		// The file is named after the certificate name with an .emv extension, e.g. "ISS01" gives
		// "ISS01.emv".
		response.addHeader("Content-Disposition", String.format("attachment; filename = %s.emv", cert.getName()));
		IOUtils.copy(new ByteArrayInputStream(certData), response.getOutputStream());
		response.flushBuffer();			
	}

	@RequestMapping("/exportCertChain/{base64}/{certId}")
	@AuditMethod(action = LogAction.EMV_CERTIFICATE_DOWNLOAD)
	public void exportCertsChain(@PathVariable Long certId, @PathVariable Boolean base64, 
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		response.setContentType("application/octet-stream");
		// The archive is named after the id, e.g. certId 42 gives "42-chain.zip"; headers are set
		// before the service writes, because once body bytes are committed the headers can no
		// longer change.
		response.addHeader("Content-Disposition", String.format("attachment; filename = %d-chain.zip", certId));
		
		emvService.writeCertificateChain(response.getOutputStream(), certId, base64, request.getRemoteUser());
		setAuditAttributes(request, "Выгружена цепочка для сертификата с id " + certId);
		response.flushBuffer();
	}
}
