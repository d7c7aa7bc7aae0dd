<?xml version="1.0" encoding="UTF-8"?>
<!--
  Update directives of a completed action. A Get* action gives one ElementUpdate under its destination
  holding what the response appended to the action (a Marvel gives its children), routed by the category
  of the action; GetLogEntries gives its LogEntries alone (category log, for LogManager). The directives
  of an action's log:Updates (a command carried out by OfflineExecution.xslt) are copied. A batch of alerts (ServerAlert's Events) replaces the Events of
  its Marvel (category physical). Other documents give an empty Updates.
-->
<xsl:stylesheet version="1.0"
		xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
		xmlns:gen="http://schemas.amsd.com/mpmu/marvel/general"
		xmlns:log="http://schemas.amsd.com/mpmu/smlan/logical"
		xmlns:upd="http://schemas.amsd.com/mpmu/data/update"
		exclude-result-prefixes="gen log">

	<xsl:import href="FillInID.xslt"/>

	<xsl:template match="/">
		<upd:Updates>
			<xsl:apply-templates select="log:*[starts-with(local-name(), 'Get')]"/>
			<xsl:copy-of select="log:*/log:Updates/*"/>
			<xsl:apply-templates select="gen:Events[gen:Alert]"/>
		</upd:Updates>
	</xsl:template>

	<xsl:template match="gen:Events">
		<upd:ElementUpdate parentElementID="{gen:Alert[1]/gen:Source/@marvelId}" category="physical">
			<xsl:copy-of select="."/>
		</upd:ElementUpdate>
	</xsl:template>

	<xsl:template match="log:*">
		<upd:ElementUpdate>
			<xsl:attribute name="parentElementID">
				<xsl:apply-templates select="log:Input/log:Destination/*" mode="id"/>
			</xsl:attribute>
			<xsl:attribute name="category">
				<xsl:choose>
					<xsl:when test="self::log:GetPartitioning">logical</xsl:when>
					<xsl:when test="self::log:GetIPConnections">ipconnections</xsl:when>
					<xsl:when test="self::log:GetCabling">cabling</xsl:when>
					<xsl:when test="self::log:GetEnvironment">environment</xsl:when>
					<xsl:when test="self::log:GetAttentionIndicators or self::log:GetIntrusions or self::log:GetSwitch">indications</xsl:when>
					<xsl:when test="self::log:GetPCISlotInfo or self::log:GetFirmwareVersions or self::log:GetFRUs
							or self::log:GetLogs or self::log:GetLog">explicit</xsl:when>
					<xsl:otherwise>physical</xsl:otherwise>
				</xsl:choose>
			</xsl:attribute>
			<xsl:copy-of select="*[not(self::log:Input or self::log:Result or self::gen:Marvel)] | gen:Marvel/*"/>
		</upd:ElementUpdate>
	</xsl:template>

	<!-- the log update contract: node name exactly ElementUpdate (no prefix), first child the LogEntries with
	     lastEntryNumber and lastTimeStamp -->
	<xsl:template match="log:GetLogEntries">
		<ElementUpdate xmlns="http://schemas.amsd.com/mpmu/data/update" category="log">
			<xsl:attribute name="parentElementID">
				<xsl:apply-templates select="log:Input/log:Destination/*" mode="id"/>
			</xsl:attribute>
			<xsl:copy-of select="gen:LogEntries"/>
		</ElementUpdate>
	</xsl:template>

</xsl:stylesheet>
