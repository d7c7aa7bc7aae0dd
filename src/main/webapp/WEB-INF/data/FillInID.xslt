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
		<xsl:variable name="rb" select="concat('-', @rackNumber, '-', @boxNumber)"/>
		<xsl:variable name="id">
			<xsl:choose>
				<xsl:when test="self::gen:Marvel">MV-<xsl:value-of select="$m"/></xsl:when>
				<xsl:when test="self::gen:Rack">RK-<xsl:value-of select="concat($m, '-', @rackNumber)"/></xsl:when>
				<xsl:when test="self::gen:SystemBox">SB-<xsl:value-of select="concat($m, $rb)"/></xsl:when>
				<xsl:when test="self::gen:IOBox">IB-<xsl:value-of select="concat($m, $rb)"/></xsl:when>
				<xsl:when test="self::gen:ComboBox">CB-<xsl:value-of select="concat($m, $rb)"/></xsl:when>
				<xsl:when test="self::gen:DualCPUModule">DM-<xsl:value-of select="concat($m, $rb, '-', @moduleNumber)"/></xsl:when>
				<xsl:when test="self::gen:CPU">CPU-<xsl:value-of select="concat($m, $rb, '-', @moduleNumber, '-', @cpuNumber)"/></xsl:when>
				<xsl:when test="self::gen:IORiser">IR-<xsl:value-of select="concat($m, $rb, '-', @ioRiserNumber)"/></xsl:when>
				<xsl:when test="self::gen:PCISlot">PC-<xsl:value-of select="concat($m, $rb, '-', @ioRiserNumber, '-', @pciSlotNumber)"/></xsl:when>
				<xsl:when test="self::gen:SystemBoxFan">SBEF-<xsl:value-of select="concat($m, $rb, '-', @locator)"/></xsl:when>
				<xsl:when test="self::gen:IOBoxFan">IBEF-<xsl:value-of select="concat($m, $rb, '-', @locator)"/></xsl:when>
				<xsl:when test="self::gen:SystemBoxFirmwareModule">SBFM-<xsl:value-of select="concat($m, $rb, '-', @module)"/></xsl:when>
				<xsl:when test="self::gen:IOBoxFirmwareModule">IBFM-<xsl:value-of select="concat($m, $rb, '-', @module)"/></xsl:when>
				<xsl:when test="self::gen:ComboBoxFirmwareModule">CBFM-<xsl:value-of select="concat($m, $rb, '-', @module)"/></xsl:when>
				<xsl:when test="self::gen:DualCPUModuleFirmwareModule">DMFM-<xsl:value-of select="concat($m, $rb, '-', @moduleNumber, '-', @module)"/></xsl:when>
				<xsl:when test="self::gen:SystemPowerSupply">PS-<xsl:value-of select="concat($m, $rb, '-', @systemPowerSupplyNumber)"/></xsl:when>
				<xsl:when test="self::gen:IPCable">IPC-<xsl:value-of select="concat($m,
						'-', $m, '-', gen:FirstEnd/@rackNumber, '-', gen:FirstEnd/@boxNumber, '-', @firstPortDirection,
						'-', $m, '-', gen:SecondEnd/@rackNumber, '-', gen:SecondEnd/@boxNumber, '-', @secondPortDirection)"/></xsl:when>
				<xsl:when test="self::gen:FirstEnd">IPC1-<xsl:value-of select="concat($m, $rb)"/></xsl:when>
				<xsl:when test="self::gen:SecondEnd">IPC2-<xsl:value-of select="concat($m, $rb)"/></xsl:when>
				<xsl:when test="self::gen:HardPartition">HP-<xsl:value-of select="concat($m, '-', @hardPartitionNumber)"/></xsl:when>
				<xsl:when test="self::gen:SubPartition">SP-<xsl:value-of select="concat($m, '-', @hardPartitionNumber, '-', @subPartitionNumber)"/></xsl:when>
				<xsl:when test="self::gen:LogicalCPU">LC-<xsl:value-of select="concat($m, '-', @x, '-', @y)"/></xsl:when>
			</xsl:choose>
		</xsl:variable>
		<xsl:copy>
			<xsl:if test="$id != ''">
				<xsl:attribute name="id"><xsl:value-of select="$id"/></xsl:attribute>
			</xsl:if>
			<xsl:apply-templates select="@*|node()"/>
		</xsl:copy>
	</xsl:template>

</xsl:stylesheet>
