<?xml version="1.0" encoding="UTF-8"?>
<!--
  LogManager's answer to a log action (transformInto the action document; the root, Input and a Result
  are kept, the content goes between them):
  - GetLogs, param logDates (the days stored, yyyy-MM-dd separated by spaces; absent if none):
    <Logs><Log date="yyyy-MM-dd"/>...</Logs>
  - GetLog (Input/LogDate@value), that day's log document at urn:amsd.com:mpmu:server:log (lg:Log holding
    the LogEntry elements polled from the boxes): <Log date="yyyy-MM-dd"><LogEntry .../>...</Log>
  Any other action fails (error 3).
-->
<xsl:stylesheet version="1.0"
		xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
		xmlns:log="http://schemas.amsd.com/mpmu/smlan/logical"
		exclude-result-prefixes="log">

	<xsl:output method="xml" indent="no"/>
	<xsl:strip-space elements="*"/>

	<xsl:param name="logDates"/>

	<xsl:template match="/log:*">
		<xsl:copy>
			<xsl:copy-of select="@*|log:Input"/>
			<xsl:choose>
				<xsl:when test="self::log:GetLogs">
					<Logs xmlns="http://schemas.amsd.com/mpmu/marvel/general">
						<xsl:call-template name="days">
							<xsl:with-param name="list" select="normalize-space($logDates)"/>
						</xsl:call-template>
					</Logs>
					<log:Result error="0" desc="OK"/>
				</xsl:when>
				<xsl:when test="self::log:GetLog">
					<Log xmlns="http://schemas.amsd.com/mpmu/marvel/general" date="{log:Input/log:LogDate/@value}">
						<xsl:copy-of select="document('urn:amsd.com:mpmu:server:log')/*/*"/>
					</Log>
					<log:Result error="0" desc="OK"/>
				</xsl:when>
				<xsl:otherwise>
					<log:Result error="3" desc="Not a log action"/>
				</xsl:otherwise>
			</xsl:choose>
		</xsl:copy>
	</xsl:template>

	<!-- one Log element per day of the space-separated list -->
	<xsl:template name="days">
		<xsl:param name="list"/>
		<xsl:if test="$list != ''">
			<xsl:variable name="rest" select="substring-after($list, ' ')"/>
			<Log xmlns="http://schemas.amsd.com/mpmu/marvel/general">
				<xsl:attribute name="date">
					<xsl:choose>
						<xsl:when test="$rest != ''"><xsl:value-of select="substring-before($list, ' ')"/></xsl:when>
						<xsl:otherwise><xsl:value-of select="$list"/></xsl:otherwise>
					</xsl:choose>
				</xsl:attribute>
			</Log>
			<xsl:call-template name="days">
				<xsl:with-param name="list" select="$rest"/>
			</xsl:call-template>
		</xsl:if>
	</xsl:template>

</xsl:stylesheet>
