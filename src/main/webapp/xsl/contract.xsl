<?xml version="1.0" encoding="UTF-8"?>
<!-- The contract's balance by months (ActionContractBalanceAll): the setting contract.xslt names this file. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html"/>

<xsl:template match="/data">
<html><body>
<h3>Договор <xsl:value-of select="@contractTitle"/>, <xsl:value-of select="@date1"/> - <xsl:value-of select="@date2"/></h3>
<xsl:value-of select="text()"/>
<xsl:for-each select="month">
	<h4><xsl:value-of select="@title"/></h4>
	<table border="1">
		<xsl:for-each select="balance/table/data/row | account/table/data/row">
			<tr><td><xsl:value-of select="@f1"/></td><td><xsl:value-of select="@f2"/></td></tr>
		</xsl:for-each>
		<xsl:for-each select="payment/table/data/row">
			<tr><td>Платёж <xsl:value-of select="@f2"/><xsl:text> </xsl:text><xsl:value-of select="@f4"/></td><td><xsl:value-of select="@f3"/></td></tr>
		</xsl:for-each>
		<xsl:for-each select="charge/table/data/row">
			<tr><td>Расход <xsl:value-of select="@f2"/><xsl:text> </xsl:text><xsl:value-of select="@f4"/></td><td><xsl:value-of select="@f3"/></td></tr>
		</xsl:for-each>
	</table>
</xsl:for-each>
</body></html>
</xsl:template>
</xsl:stylesheet>
