<?xml version="1.0" encoding="UTF-8"?>
<!--
  Copies the document and gives every Marvel tree element without an id the id IDKnowledge parses back
  to its Ref: PREFIX-m-key-key..., m from the nearest marvelId (own or an ancestor's, else the action's
  destination), the keys from the element's own key attributes.
-->
<xsl:stylesheet version="1.0"
		xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
		xmlns:gen="http://schemas.amsd.com/mpmu/marvel/general"
		xmlns:log="http://schemas.amsd.com/mpmu/smlan/logical">

	<xsl:param name="platformType"/>

	<xsl:variable name="marvelId" select="/*/log:Input/log:Destination/*/@marvelId"/>

	<xsl:template match="@*|node()">
		<xsl:copy>
			<xsl:apply-templates select="@*|node()"/>
		</xsl:copy>
	</xsl:template>

	<xsl:template match="gen:*[not(@id)]">
		<xsl:variable name="m">
			<xsl:choose>
				<xsl:when test="ancestor-or-self::*[@marvelId]">
					<xsl:value-of select="substring-after(ancestor-or-self::*[@marvelId][1]/@marvelId, 'MV-')"/>
				</xsl:when>
				<xsl:otherwise>
					<xsl:value-of select="substring-after($marvelId, 'MV-')"/>
				</xsl:otherwise>
			</xsl:choose>
		</xsl:variable>
		<xsl:variable name="id">
			<xsl:call-template name="id">
				<xsl:with-param name="m" select="$m"/>
			</xsl:call-template>
		</xsl:variable>
		<xsl:copy>
			<xsl:if test="$id != ''">
				<xsl:attribute name="id"><xsl:value-of select="$id"/></xsl:attribute>
			</xsl:if>
			<xsl:apply-templates select="@*|node()"/>
		</xsl:copy>
	</xsl:template>

	<!-- The id of a destination Ref (e.g. SystemBoxRef): that of the element it names. For the stylesheets
	     that import this one (OfflineExecution, UpdateCreator). -->
	<xsl:template match="*" mode="id">
		<xsl:choose>
			<xsl:when test="self::gen:MarvelRef"><xsl:value-of select="@marvelId"/></xsl:when>
			<xsl:otherwise>
				<xsl:call-template name="id">
					<xsl:with-param name="m" select="substring-after(@marvelId, 'MV-')"/>
					<xsl:with-param name="name" select="substring-before(local-name(), 'Ref')"/>
				</xsl:call-template>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:template>

	<!-- The id of an element of that name (by default the context element), from the context's key attributes. -->
	<xsl:template name="id">
		<xsl:param name="m"/>
		<xsl:param name="name" select="local-name()"/>
		<xsl:variable name="rb" select="concat('-', @rackNumber, '-', @boxNumber)"/>
		<xsl:choose>
			<xsl:when test="$name = 'Marvel'">MV-<xsl:value-of select="$m"/></xsl:when>
			<xsl:when test="$name = 'Rack'">RK-<xsl:value-of select="concat($m, '-', @rackNumber)"/></xsl:when>
			<xsl:when test="$name = 'SystemBox'">SB-<xsl:value-of select="concat($m, $rb)"/></xsl:when>
			<xsl:when test="$name = 'IOBox'">IB-<xsl:value-of select="concat($m, $rb)"/></xsl:when>
			<xsl:when test="$name = 'ComboBox'">CB-<xsl:value-of select="concat($m, $rb)"/></xsl:when>
			<xsl:when test="$name = 'DualCPUModule'">DM-<xsl:value-of select="concat($m, $rb, '-', @moduleNumber)"/></xsl:when>
			<xsl:when test="$name = 'CPU'">CPU-<xsl:value-of select="concat($m, $rb, '-', @moduleNumber, '-', @cpuNumber)"/></xsl:when>
			<xsl:when test="$name = 'IORiser'">IR-<xsl:value-of select="concat($m, $rb, '-', @ioRiserNumber)"/></xsl:when>
			<xsl:when test="$name = 'PCISlot'">PC-<xsl:value-of select="concat($m, $rb, '-', @ioRiserNumber, '-', @pciSlotNumber)"/></xsl:when>
			<xsl:when test="$name = 'SystemBoxFan'">SBEF-<xsl:value-of select="concat($m, $rb, '-', @locator)"/></xsl:when>
			<xsl:when test="$name = 'IOBoxFan'">IBEF-<xsl:value-of select="concat($m, $rb, '-', @locator)"/></xsl:when>
			<xsl:when test="$name = 'SystemBoxFirmwareModule'">SBFM-<xsl:value-of select="concat($m, $rb, '-', @module)"/></xsl:when>
			<xsl:when test="$name = 'IOBoxFirmwareModule'">IBFM-<xsl:value-of select="concat($m, $rb, '-', @module)"/></xsl:when>
			<xsl:when test="$name = 'ComboBoxFirmwareModule'">CBFM-<xsl:value-of select="concat($m, $rb, '-', @module)"/></xsl:when>
			<xsl:when test="$name = 'DualCPUModuleFirmwareModule'">DMFM-<xsl:value-of select="concat($m, $rb, '-', @moduleNumber, '-', @module)"/></xsl:when>
			<xsl:when test="$name = 'SystemPowerSupply'">PS-<xsl:value-of select="concat($m, $rb, '-', @systemPowerSupplyNumber)"/></xsl:when>
			<xsl:when test="$name = 'IPCable'">IPC-<xsl:value-of select="concat($m,
					'-', $m, '-', gen:FirstEnd/@rackNumber, '-', gen:FirstEnd/@boxNumber, '-', @firstPortDirection,
					'-', $m, '-', gen:SecondEnd/@rackNumber, '-', gen:SecondEnd/@boxNumber, '-', @secondPortDirection)"/></xsl:when>
			<xsl:when test="$name = 'FirstEnd'">IPC1-<xsl:value-of select="concat($m, $rb)"/></xsl:when>
			<xsl:when test="$name = 'SecondEnd'">IPC2-<xsl:value-of select="concat($m, $rb)"/></xsl:when>
			<xsl:when test="$name = 'HardPartition'">HP-<xsl:value-of select="concat($m, '-', @hardPartitionNumber)"/></xsl:when>
			<xsl:when test="$name = 'SubPartition'">SP-<xsl:value-of select="concat($m, '-', @hardPartitionNumber, '-', @subPartitionNumber)"/></xsl:when>
			<xsl:when test="$name = 'LogicalCPU'">LC-<xsl:value-of select="concat($m, '-', @x, '-', @y)"/></xsl:when>
		</xsl:choose>
	</xsl:template>

</xsl:stylesheet>
