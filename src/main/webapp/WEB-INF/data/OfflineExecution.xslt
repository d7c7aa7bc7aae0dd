<?xml version="1.0" encoding="UTF-8"?>
<!--
  Offline Marvels (Storage). With command="LoadOfflineConfiguration" on the Marvels document: the Marvels
  with the Marvel of the offline file fileName added. On an action sent to a Marvel that is not live, with
  the Marvels at urn:amsd.com:mpmu:server:storage: the action answered from the stored tree, ending in its
  Result. A Get* action gets what the tree holds (GetTopology: the Marvel's Racks; GetPartitioning: its
  Partitions; Get<X>: the destination's X). A command that changes the tree gets a log:Updates holding
  the update directives Storage publishes: category mpmu.server.storage reaches Storage itself, the
  partition commands show through the GetPartitioning that follows them, SetOCPDisplay also goes to
  physical. Carried out: Create/DestroyHardPartition, Create/DestroySubPartition,
  SetHardPartitionAttributes and SetOCPDisplay; any other command fails with error 3.
-->
<xsl:stylesheet version="1.0"
		xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
		xmlns:gen="http://schemas.amsd.com/mpmu/marvel/general"
		xmlns:log="http://schemas.amsd.com/mpmu/smlan/logical"
		xmlns:upd="http://schemas.amsd.com/mpmu/data/update"
		exclude-result-prefixes="gen log upd">

	<xsl:import href="FillInID.xslt"/>

	<xsl:param name="command"/>
	<xsl:param name="fileName"/>

	<xsl:variable name="name" select="local-name(/*)"/>
	<xsl:variable name="input" select="/*/log:Input"/>
	<xsl:variable name="marvelId" select="$input/log:Destination/*/@marvelId"/>
	<xsl:variable name="m" select="substring-after($marvelId, 'MV-')"/>
	<xsl:variable name="destinationId">
		<xsl:apply-templates select="$input/log:Destination/*" mode="id"/>
	</xsl:variable>

	<xsl:template match="/">
		<xsl:choose>
			<xsl:when test="$command = 'LoadOfflineConfiguration'">
				<xsl:for-each select="*">
					<xsl:copy>
						<xsl:copy-of select="@*|node()"/>
						<xsl:copy-of select="document($fileName)/*"/>
					</xsl:copy>
				</xsl:for-each>
			</xsl:when>
			<xsl:otherwise>
				<xsl:apply-templates select="*"/>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:template>

	<xsl:template match="/*">
		<xsl:variable name="marvel" select="document('urn:amsd.com:mpmu:server:storage')/*/gen:Marvel[@id = $marvelId]"/>
		<xsl:variable name="partitionCommand" select="contains(' CreateHardPartition DestroyHardPartition CreateSubPartition
				DestroySubPartition SetHardPartitionAttributes ', concat(' ', $name, ' '))"/>
		<xsl:variable name="carriedOut" select="starts-with($name, 'Get') or $name = 'CreateHardPartition' or
				(($partitionCommand or $name = 'SetOCPDisplay') and $marvel/descendant-or-self::*[@id = $destinationId])"/>
		<xsl:copy>
			<xsl:copy-of select="@*|node()"/>
			<xsl:choose>
				<xsl:when test="$name = 'GetTopology'">
					<gen:Marvel>
						<xsl:copy-of select="$marvel/gen:Racks"/>
					</gen:Marvel>
				</xsl:when>
				<xsl:when test="$name = 'GetPartitioning'">
					<gen:Partitions>
						<xsl:copy-of select="$marvel/gen:Partitions/*"/>
					</gen:Partitions>
				</xsl:when>
				<xsl:when test="starts-with($name, 'Get')">
					<xsl:copy-of select="$marvel/descendant-or-self::*[@id = $destinationId]/*[local-name() = substring-after($name, 'Get')]"/>
				</xsl:when>
				<xsl:when test="$partitionCommand and $carriedOut">
					<log:Updates>
						<upd:ElementUpdate parentElementID="{$marvelId}" category="mpmu.server.storage">
							<gen:Partitions>
								<xsl:apply-templates select="$marvel/gen:Partitions/*" mode="change"/>
								<xsl:if test="$name = 'CreateHardPartition'">
									<xsl:variable name="h">
										<xsl:call-template name="next">
											<xsl:with-param name="numbers" select="$marvel/gen:Partitions/gen:HardPartition/@hardPartitionNumber"/>
										</xsl:call-template>
									</xsl:variable>
									<gen:HardPartition id="HP-{$m}-{$h}" hardPartitionNumber="{$h}" name="{$input/log:PartitionName/@value}"
											maximumCPUs="{$input/log:MaximumCPUs/@value}" subPartitionType="{$input/log:SubPartitionType/@value}"
											striping="{$input/log:Striping/@value}" state="off"/>
								</xsl:if>
							</gen:Partitions>
						</upd:ElementUpdate>
					</log:Updates>
				</xsl:when>
				<xsl:when test="$name = 'SetOCPDisplay' and $carriedOut">
					<log:Updates>
						<upd:AttributeUpdate parentElementID="{$destinationId}" name="ocpText" value="{$input/log:OCPText/@value}" category="mpmu.server.storage"/>
						<upd:AttributeUpdate parentElementID="{$destinationId}" name="ocpText" value="{$input/log:OCPText/@value}" category="physical"/>
					</log:Updates>
				</xsl:when>
			</xsl:choose>
			<xsl:choose>
				<xsl:when test="$carriedOut">
					<log:Result error="0" desc="Carried out offline"/>
				</xsl:when>
				<xsl:otherwise>
					<log:Result error="3" desc="{$name} is not carried out on {$destinationId} offline"/>
				</xsl:otherwise>
			</xsl:choose>
		</xsl:copy>
	</xsl:template>

	<!-- The partitions after a partition command: the destination dropped, changed or given a new SubPartition. -->
	<xsl:template match="*" mode="change">
		<xsl:if test="not(@id = $destinationId and starts-with($name, 'Destroy'))">
			<xsl:copy>
				<xsl:copy-of select="@*"/>
				<xsl:if test="@id = $destinationId and $name = 'SetHardPartitionAttributes'">
					<xsl:attribute name="maximumCPUs"><xsl:value-of select="$input/log:MaximumCPUs/@value"/></xsl:attribute>
					<xsl:attribute name="subPartitionType"><xsl:value-of select="$input/log:SubPartitionType/@value"/></xsl:attribute>
					<xsl:attribute name="striping"><xsl:value-of select="$input/log:Striping/@value"/></xsl:attribute>
				</xsl:if>
				<xsl:apply-templates select="*" mode="change"/>
				<xsl:if test="@id = $destinationId and $name = 'CreateSubPartition'">
					<xsl:variable name="s">
						<xsl:call-template name="next">
							<xsl:with-param name="numbers" select="gen:SubPartition/@subPartitionNumber"/>
						</xsl:call-template>
					</xsl:variable>
					<gen:SubPartition id="SP-{$m}-{@hardPartitionNumber}-{$s}" hardPartitionNumber="{@hardPartitionNumber}"
							subPartitionNumber="{$s}" name="{$input/log:PartitionName/@value}" state="halted"/>
				</xsl:if>
			</xsl:copy>
		</xsl:if>
	</xsl:template>

	<!-- The largest of the numbers plus one; 0 when there is none. -->
	<xsl:template name="next">
		<xsl:param name="numbers"/>
		<xsl:choose>
			<xsl:when test="$numbers"><xsl:value-of select="$numbers[not(. &lt; $numbers)] + 1"/></xsl:when>
			<xsl:otherwise>0</xsl:otherwise>
		</xsl:choose>
	</xsl:template>

</xsl:stylesheet>
