<?xml version="1.0" encoding="UTF-8"?>
<!--
  Copies the action and puts the attributes of the configured Marvel
  (urn:amsd.com:mpmu:server:configuration, the output of Configuration.xslt with isExtractConfiguration)
  on the Marvel of the response; the response's own attributes win. A response Marvel that is not
  configured gives the message "Invalid Configuration", unless MergeWithoutConfiguration is "true".
-->
<xsl:stylesheet version="1.0"
		xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
		xmlns:gen="http://schemas.amsd.com/mpmu/marvel/general"
		xmlns:log="http://schemas.amsd.com/mpmu/smlan/logical">

	<xsl:param name="MergeWithoutConfiguration"/>

	<xsl:variable name="marvelId" select="/*/log:Input/log:Destination/*/@marvelId"/>
	<xsl:variable name="configured" select="document('urn:amsd.com:mpmu:server:configuration')/*/gen:Marvel[@id = $marvelId]"/>

	<xsl:template match="/">
		<xsl:if test="/*/gen:Marvel and not($configured) and $MergeWithoutConfiguration != 'true'">
			<xsl:message>Invalid Configuration</xsl:message>
		</xsl:if>
		<xsl:apply-templates/>
	</xsl:template>

	<xsl:template match="@*|node()">
		<xsl:copy>
			<xsl:apply-templates select="@*|node()"/>
		</xsl:copy>
	</xsl:template>

	<xsl:template match="/*/gen:Marvel">
		<xsl:copy>
			<xsl:if test="$MergeWithoutConfiguration != 'true'">
				<xsl:copy-of select="$configured/@*"/>
			</xsl:if>
			<xsl:apply-templates select="@*|node()"/>
		</xsl:copy>
	</xsl:template>

</xsl:stylesheet>
