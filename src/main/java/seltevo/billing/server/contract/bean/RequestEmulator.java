/*
 * Wraps the HttpServletRequest passed at construction, holding it in a private field.
 */
package seltevo.billing.server.contract.bean;

import javax.servlet.http.HttpServletRequest;

/**
 * Обёртка над HttpServletRequest
 */
class RequestEmulator
{
	private HttpServletRequest req;

	public RequestEmulator(HttpServletRequest req)
	{
		this.req = req;
	}

}
