/*
 * Five exception types that carry only a message; the tests expect a wrong token, another
 * organization, a bad request and a missing asset to raise four of them.
 */
package org.garletia.anypoint.exchange.client.exception

class ExchangeUnexpectedException(message: String) extends Exception(message)

class ExchangeNotFoundException(message: String) extends Exception(message)

class ExchangeUnauthorizedException(message: String) extends Exception(message)

class ExchangeBadRequestException(message: String) extends Exception(message)

class ExchangeForbiddenException(message: String) extends Exception(message)
