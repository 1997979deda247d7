package ru.galtatra.etp.hsmgui.core;

/**
 * Параметры запроса на сертификат ЕМВ
 */
public record EmvCertParams(String issuerId, int keyLength, String exponent) {
}
