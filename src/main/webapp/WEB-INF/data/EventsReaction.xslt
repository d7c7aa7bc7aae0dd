<?xml version="1.0" encoding="UTF-8"?>
<!--
  The actions a batch of alerts calls for (ServerAlert): on the Events document (Convert8P-2P.xslt
  output) with the stored Marvels at urn:amsd.com:mpmu:server:storage, an Actions root whose children
  are <Action name="..." destinationId="..."/>, each sent once (RequestManager.sendAction) while the
  Marvel's state is ok. A Marvel-wide change refreshes that part of the Marvel; a box alert refreshes
  what changed on the box; a box the stored tree does not hold yet asks for the topology. The root is
  always emitted.
-->
<xsl:stylesheet version="1.0"
		xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
		xmlns:gen="http://schemas.amsd.com/mpmu/marvel/general"
		exclude-result-prefixes="gen">

	<xsl:param name="platformType"/>

	<xsl:variable name="marvels" select="document('urn:amsd.com:mpmu:server:storage')/gen:Marvels"/>

	<xsl:template match="/">
		<Actions>
			<xsl:apply-templates select="*/gen:Alert"/>
		</Actions>
	</xsl:template>

	<xsl:template match="gen:Alert">
		<xsl:variable name="m" select="gen:Source/@marvelId"/>
		<xsl:variable name="box" select="$marvels/gen:Marvel[@id = $m]/gen:Racks/gen:Rack/*[
				(self::gen:SystemBox or self::gen:IOBox or self::gen:ComboBox)
				and @rackNumber = current()/gen:Source/@rackNumber and @boxNumber = current()/gen:Source/@boxNumber]"/>
		<xsl:choose>
			<xsl:when test="@type = 'TopologyChanged'"><Action name="GetTopology" destinationId="{$m}"/></xsl:when>
			<xsl:when test="@type = 'PartitioningChanged' or @type = 'HardPartitionStateChanged'"><Action name="GetPartitioning" destinationId="{$m}"/></xsl:when>
			<xsl:when test="@type = 'IPConnectionsChanged'"><Action name="GetIPConnections" destinationId="{$m}"/></xsl:when>
			<xsl:when test="not(gen:Source/@boxNumber)"/>
			<xsl:when test="not($box)"><Action name="GetTopology" destinationId="{$m}"/></xsl:when>
			<xsl:when test="@type = 'EnvironmentChanged' or @type = 'TemperatureOutOfRange'"><Action name="GetEnvironment" destinationId="{$box/@id}"/></xsl:when>
			<xsl:when test="@type = 'PowerSupplyFailed' and $box/self::gen:SystemBox"><Action name="GetSystemPowerSupplies" destinationId="{$box/@id}"/></xsl:when>
			<xsl:when test="@type = 'PowerSupplyFailed'"><Action name="GetInternalPowerSupplies" destinationId="{$box/@id}"/></xsl:when>
			<xsl:when test="@type = 'IndicatorChanged'"><Action name="GetAttentionIndicators" destinationId="{$box/@id}"/></xsl:when>
			<xsl:when test="@type = 'IntrusionDetected'"><Action name="GetIntrusions" destinationId="{$box/@id}"/></xsl:when>
			<xsl:when test="@type = 'LogEntryAdded'"><Action name="GetLogEntries" destinationId="{$box/@id}"/></xsl:when>
		</xsl:choose>
	</xsl:template>

</xsl:stylesheet>
