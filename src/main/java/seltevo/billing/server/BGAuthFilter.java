package seltevo.billing.server;

import seltevo.billing.common.CommonUtils;
import seltevo.billing.server.util.SetupData;
import seltevo.billing.server.util.Utils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.StringTokenizer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Фильтр для авторизации пользователей.
 */
public class BGAuthFilter implements Filter {
	private final int NO_AUTH = 0;
	private final int FORM_AUTH = 1;
	private final int BASE64_AUTH = 2;

	private int _contractAuthType = NO_AUTH; // тип авторизации для
												// абонентского модуля
	private int _moduleAuthType = NO_AUTH; // тип авторизации для модулей
	private HashSet _midsAuth = new HashSet(); // идентификаторы модулей, для
												// которых используем
												// авторизацию
	private SetupData _setup = null; // объект настроечных данных
	private ServletContext _servletContext = null; // контекст сервлета

	/**
	 * Инициализация фильтра.
	 * 
	 * @param filterConfig - наборы параметров, установленные для фильтра в
	 *        дескрипторе развёртывания.
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		this._servletContext = filterConfig.getServletContext();
	}

	/**
	 * Конфигурация фильтра, если еще не заданы настроечные данные. Получение
	 * типа авторизации.
	 */
	private synchronized void config() {
		if (_setup == null) {
			_setup = (SetupData) _servletContext.getAttribute("web_setup");
			if (_setup != null) {
				_contractAuthType = _setup.getIntValue("web.auth.contract", NO_AUTH);
				_moduleAuthType = _setup.getIntValue("web.auth.module", NO_AUTH);
				if (_moduleAuthType != NO_AUTH) {
					String authMids = _setup.getStringValue("web.auth.module.mids");
					if (authMids != null) {
						StringTokenizer st = new StringTokenizer(authMids, ";");
						while (st.hasMoreTokens()) {
							int mid = CommonUtils.parseIntString(st.nextToken(), -1);
							if (mid > 0) {
								_midsAuth.add(new Integer(mid));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Осуществление фильтрации. Если пользователь не прошел авторизацию,
	 * перенаправление на страницу для ошибок.
	 * 
	 * @param servletRequest - запрос.
	 * @param servletResponse - ответ.
	 * @param filterChain - цепочка фильтров, которые должны вызываться для
	 *        осуществления фильтрации.
	 */
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {
		config();
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		int midAuth = CommonUtils.parseIntString(request.getParameter("midAuth"), -1);
		int clientID = getClientID(request, response, midAuth);
		if (clientID < 0) {
			if (midAuth < 0) {
				error(_contractAuthType, request, response);
			} else {
				error(_moduleAuthType, request, response);
			}
		} else {
			filterChain.doFilter(servletRequest, servletResponse);
		}

	}

	/**
	 * Установка определённого заголовка HTTP и перенаправление.
	 * 
	 * @param authType - тип авторизации для модуля.
	 * @param request - запрос.
	 * @param response - ответ.
	 */
	private void error(int authType, HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (authType == BASE64_AUTH) {
			response.setHeader("WWW-Authenticate", "Basic realm=\"BG - billing system\"");
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		} else {
			String errorPage = request.getParameter("error");
			if (errorPage == null || !isLocalTarget(errorPage, request)) {
				errorPage = "auth_error.html";
			}
			response.sendRedirect(errorPage);
		}
	}

	/**
	 * Проверка, что адрес перенаправления указывает на этот же сервер.
	 * 
	 * @param target - адрес перенаправления.
	 * @param request - запрос.
	 */
	private boolean isLocalTarget(String target, HttpServletRequest request) {
		if (target.indexOf('\\') >= 0) {
			return false;
		}
		try {
			URI uri = new URI(target);
			if (uri.getScheme() == null && uri.getRawAuthority() == null) {
				return true;
			}
			String scheme = uri.getScheme();
			return scheme != null && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
					&& uri.getHost() != null && uri.getHost().equalsIgnoreCase(request.getServerName());
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/**
	 * Освобождение ресурсов фильтра.
	 */
	public void destroy() {
	}

	/**
	 * Получение идентификатора клиента в контексте текущей web-сессии. Если при
	 * фильтрации не задан идентификатор модуля, то производится авторизация
	 * абонента BG.
	 * 
	 * @param request - запрос.
	 * @param midAuth - идентификатор модуля.
	 */
	private int getClientID(HttpServletRequest request, HttpServletResponse response, int midAuth) throws IOException,
			ServletException {
		String userName = "";
		String userPassword = "";
		HttpSession session = request.getSession(true);
		getLoginAndPassword(midAuth > 0 ? _moduleAuthType : _contractAuthType, request);
		userName = (String) request.getAttribute("userName");
		userPassword = (String) request.getAttribute("userPswd");
		if (userName != null && userPassword != null) {
			// при передаче логина и пароля удаляем ранее созданный атрибут
			session.removeAttribute("clientid");
		}
		Integer clid = (Integer) session.getAttribute("clientid");
		if (clid == null) {
			if (userName != null && userPassword != null) {
				// Если аутентификация прошла, то устанавливаем в сесии данные пользователя
				String passwHash = Utils.getDigest(userPassword);
				String adminHash = _setup.getStringValue("web.admin.password", "admin");
				if (midAuth < 0 && _contractAuthType != NO_AUTH) { // аутентификация для контракта
					clid = validUser(userName, passwHash, adminHash);
				} else if (midAuth > 0 && _moduleAuthType != NO_AUTH && _midsAuth.contains(new Integer(midAuth))) {
					// аутентификация для модуля
					int error_code = validUserByModule(request, midAuth, adminHash);
					if (error_code == 0) {
						clid = (Integer) session.getAttribute("clientid");
						userName = (String) session.getAttribute("userName");
					}
				}
			}
			if (clid != null && userName != null && !userName.equals("")) {
				session.setAttribute("clientid", clid);
				session.setAttribute("userName", userName);
			}
		} else {
			userName = (String) session.getAttribute("userName");
		}
		if (userName != null) {
			request.setAttribute("userName", userName);
		}
		if (clid != null) {
			request.setAttribute("clid", clid);
		}
		return clid == null ? -1 : clid.intValue();
	}

	/**
	 * Аутентификация абонента BG.
	 * 
	 * @param userName - логин.
	 * @param passwHash - сформированный хэш пароля.
	 * @param adminHash - сформированный хэш пароля администратора.
	 */
	private Integer validUser(String userName, String passwHash, String adminHash) {
		Integer result = null;
		Connection con = _setup.getDBConnectionFromPool();
		try {
			String query = "SELECT id, pswd FROM contract WHERE title=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setString(1, userName);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				if (passwHash.equals(rs.getString(2)) || passwHash.equals(adminHash)) { // аутентификация
																						// пройдена
					result = new Integer(rs.getInt(1));
				}
			}
			ps.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			_setup.returnConToPool(con);
		}
		return result;
	}

	/**
	 * Аутентификация абонента на уровне модуля.
	 * 
	 * @param request - запрос.
	 * @param midAuth - идентификатор модуля.
	 * @param adminHash - сформированный хэш пароля администратора.
	 */
	private int validUserByModule(HttpServletRequest request, int midAuth, String adminHash) {
		int error_code = -1;
		if (midAuth > 0) {
			Connection con = _setup.getDBConnectionFromPool();
			request.setAttribute("con", con);
			try {
				String query = "SELECT package_server FROM module WHERE id=?";
				PreparedStatement ps = con.prepareStatement(query);
				ps.setInt(1, midAuth);
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					ModuleAuth ma = (ModuleAuth) Class.forName(rs.getString(1) + ".ModuleAuth").newInstance();
					error_code = ma.auth(request, adminHash);
				}
				ps.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				_setup.returnConToPool(con);
			}
		}
		return error_code;
	}

	/**
	 * Получение логина и пароля пользователя.
	 * 
	 * @param mode - тип авторизации (BASE64_AUTH, FORM_AUTH).
	 * @param request - запрос.
	 */
	protected void getLoginAndPassword(int mode, HttpServletRequest request) {
		String userName = null;
		String userPswd = null;
		if (mode == BASE64_AUTH) { // базовая http- аутентификация
			String authorization = request.getHeader("Authorization");
			if (authorization != null && authorization.startsWith("Basic ")) {
				authorization = authorization.substring(6).trim();
				String unencoded = Utils.base64Decode(authorization);
				int colon = unencoded.indexOf(':');
				if (colon > 0) {
					try {
						String encoding = _setup.getStringValue("encoding", "Cp1251");
						userName = unencoded.substring(0, colon);
						userName = Utils.charsetConvert(userName, encoding);
						userPswd = unencoded.substring(colon + 1);
						userPswd = Utils.charsetConvert(userPswd, encoding);
					} catch (Exception ex) { // ошибка, если не удалось
												// получить пару логин/
												// пароль
						userName = null;
						userPswd = null;
						ex.printStackTrace();
					}
				}
			}
		} else if (mode == FORM_AUTH) { // аутентификация через формы
			userName = request.getParameter("user");
			userPswd = request.getParameter("pswd");
		}
		if (userName != null) {
			request.setAttribute("userName", userName);
		}
		if (userPswd != null) {
			request.setAttribute("userPswd", userPswd);
		}
	}
}
