<?xml version="1.0" encoding="UTF-8"?>
<!--
  The logical configuration of a Marvel, from its GetIPConnections response: its platform type and its
  IP connections. ConfigurationManager keeps it per Marvel and hands it to Configuration.xslt.
-->
<xsl:stylesheet version="1.0"
		xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
		xmlns:gen="http://schemas.amsd.com/mpmu/marvel/general">

	<xsl:param name="platformType"/>

	<xsl:template match="/">
		<gen:LogicalConfiguration>
			<xsl:if test="$platformType != ''">
				<xsl:attribute name="platformType"><xsl:value-of select="$platformType"/></xsl:attribute>
			</xsl:if>
			<xsl:copy-of select="/*/gen:IPConnections"/>
		</gen:LogicalConfiguration>
	</xsl:template>

</xsl:stylesheet>
