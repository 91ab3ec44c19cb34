<?xml version="1.0" encoding="UTF-8"?>
<!-- The subscriber's pages of WebExecuter: menu and news, then the page of the action. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html"/>

<xsl:template match="/data">
<html><head><title>Договор <xsl:value-of select="@contract"/></title></head><body>
<p>Договор <b><xsl:value-of select="@contract"/></b>:
	<a href="webexecuter?action=menu">Новости</a> |
	<a href="webexecuter?action=ShowBalance">Баланс</a> |
	<a href="webexecuter?action=ChangePassword">Смена пароля</a> |
	<a href="webexecuter?action=Subscription">Рассылки</a>
	<xsl:for-each select="menu/item"> | <a href="webexecuter?mid={@mid}&amp;module={@module}&amp;action={@action}"><xsl:value-of select="@title"/></a></xsl:for-each>
</p>
<xsl:if test="@status='error'"><p><b>Ошибка: <xsl:value-of select="text()"/></b></p></xsl:if>
<xsl:if test="@status='ok'"><p><b>Выполнено.</b></p></xsl:if>
<xsl:apply-templates select="news[../@action='menu'] | date | balance | dispatch_types | dispatch"/>
<xsl:if test="@action='ChangePassword'">
	<form action="webexecuter" method="post" accept-charset="UTF-8">
		<input type="hidden" name="action" value="ChangePassword"/>
		Новый пароль: <input type="password" name="pswd1"/>
		Ещё раз: <input type="password" name="pswd2"/>
		<input type="submit" value="Сменить"/>
	</form>
</xsl:if>
</body></html>
</xsl:template>

<xsl:template match="news">
	<h3>Новости</h3>
	<xsl:for-each select="item">
		<h4><xsl:value-of select="@date"/><xsl:text> </xsl:text><xsl:value-of select="@title"/></h4>
		<xsl:for-each select="div"><p><xsl:value-of select="."/></p></xsl:for-each>
	</xsl:for-each>
</xsl:template>

<xsl:template match="date">
	<form action="webexecuter" method="get">
		<input type="hidden" name="action" value="ShowBalance"/>
		Месяц: <input name="month" size="2" value="{@month}"/>
		Год: <select name="year"><xsl:for-each select="year">
			<option value="{@value}"><xsl:if test="@value=../@year"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:value-of select="@value"/></option>
		</xsl:for-each></select>
		<input type="submit" value="Показать"/>
	</form>
</xsl:template>

<xsl:template match="balance">
	<table border="1">
		<tr><td>Входящий остаток</td><td><xsl:value-of select="@summa1"/></td></tr>
		<xsl:for-each select="payments/payment"><tr><td>Приход: <xsl:value-of select="@title"/></td><td><xsl:value-of select="@value"/></td></tr></xsl:for-each>
		<xsl:for-each select="accounts/account"><tr><td>Наработка: <xsl:value-of select="@title"/></td><td><xsl:value-of select="@value"/></td></tr></xsl:for-each>
		<xsl:for-each select="charges/charge"><tr><td>Расход: <xsl:value-of select="@title"/></td><td><xsl:value-of select="@value"/></td></tr></xsl:for-each>
		<tr><td>Исходящий остаток</td><td><xsl:value-of select="@summa5"/></td></tr>
	</table>
</xsl:template>

<xsl:template match="dispatch_types">
	<table border="1">
		<xsl:for-each select="../dispatches/dispatch">
			<tr><td><xsl:value-of select="@title"/></td><td><xsl:value-of select="@mails"/></td>
				<td><xsl:if test="@status=1">включена</xsl:if><xsl:if test="@status!=1">выключена</xsl:if></td>
				<td><a href="webexecuter?action=Subscription&amp;command=edit&amp;id={@id}&amp;type={@type}">изменить</a></td>
				<td><a href="webexecuter?action=Subscription&amp;command=delete&amp;id={@id}">удалить</a></td></tr>
		</xsl:for-each>
	</table>
	<form action="webexecuter" method="get">
		<input type="hidden" name="action" value="Subscription"/>
		<input type="hidden" name="command" value="new"/>
		<input type="hidden" name="id" value="new"/>
		Новая рассылка: <select name="type"><xsl:for-each select="type"><option value="{@id}"><xsl:value-of select="@title"/></option></xsl:for-each></select>
		<input type="submit" value="Создать"/>
	</form>
</xsl:template>

<xsl:template match="dispatch">
	<form action="webexecuter" method="post" accept-charset="UTF-8">
		<input type="hidden" name="action" value="DispatchBalance"/>
		<input type="hidden" name="mid" value="{../@mid}"/>
		<input type="hidden" name="module" value="{../@module}"/>
		<input type="hidden" name="command" value="save"/>
		<input type="hidden" name="id" value="{@id}"/>
		<input type="hidden" name="type" value="{@type}"/>
		<p>Название: <input name="title" value="{@title}"/></p>
		<p>Адреса (по одному в строке):<br/><textarea name="mails" rows="4" cols="40"><xsl:for-each select="mail"><xsl:if test="position()&gt;1"><xsl:text>&#10;</xsl:text></xsl:if><xsl:value-of select="@value"/></xsl:for-each></textarea></p>
		<p>Дни недели (1-7): <input name="dw"><xsl:attribute name="value"><xsl:value-of select="@dw"/><xsl:if test="not(@dw)">1-7</xsl:if></xsl:attribute></input></p>
		<p>Слать, если баланс ниже: <input name="balance_limit" value="{@balance_limit}"/></p>
		<p><input type="checkbox" name="status" value="1"><xsl:if test="@status=1"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if></input> включена</p>
		<input type="submit" value="Сохранить"/>
	</form>
</xsl:template>
</xsl:stylesheet>
