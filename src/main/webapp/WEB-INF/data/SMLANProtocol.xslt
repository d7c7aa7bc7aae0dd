<?xml version="1.0" encoding="UTF-8"?>
<!--
  Both directions of the SMLAN library.
  1. A logical action (root in the smlan logical namespace) becomes <any><Packet><Header>...</Header>
     fields...</Packet></any>; the packet is named after the action (GetTopology asks for the backplane,
     packet GetBackplane, once the library hands it an entity handle "Rack<r>RackBox<b>Box"); field names
     and the command code come from SMLANProtocol.xsd.
  2. A decoded response (root <Action>Response, GetSystemTopologyAllResponse for GetTopology) becomes
     the content the library appends to the action, in the general namespace, ending in its own Result.
     The action is at urn:xmls-amsd-com:mpmu:smlan:logical.
  3. A decoded alert (root Alert with marvelId, timeStamp, uniqueTag) becomes an Alert with @type and
     a Source child carrying @marvelId.
-->
<xsl:stylesheet version="1.0"
		xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
		xmlns:X="http://www.w3.org/2001/XMLSchema"
		xmlns:S="http://schemas.amsd.com/mpmu/smlan/protocol"
		xmlns:log="http://schemas.amsd.com/mpmu/smlan/logical"
		xmlns:gen="http://schemas.amsd.com/mpmu/marvel/general"
		xmlns:eg="xalan://com.hp.asd.mpmu.server.smlanlib.EntryGenerator"
		exclude-result-prefixes="X S log gen eg">

	<xsl:output method="xml" indent="no"/>
	<xsl:strip-space elements="*"/>

	<xsl:variable name="packets" select="document('urn:schemas-amsd-com:mpmu:smlan:protocol')/X:schema/X:complexType[@name='smlanPacket']//X:element"/>
	<xsl:variable name="defines" select="document('urn:xmls-amsd-com:mpmu:defines')/Defs"/>

	<!-- ===================== 1. Requests ===================== -->

	<xsl:template match="/log:*">
		<xsl:variable name="dest" select="log:Input/log:Destination/*"/>
		<xsl:variable name="handle">
			<xsl:if test="self::log:GetTopology or self::log:SaveCDL"><xsl:value-of select="eg:getEntityHandle()"/></xsl:if>
		</xsl:variable>
		<xsl:variable name="packet">
			<xsl:choose>
				<xsl:when test="starts-with($handle, 'Rack')">GetBackplane</xsl:when>
				<xsl:when test="self::log:AlertsOnError">AlertsOn</xsl:when>
				<xsl:otherwise><xsl:value-of select="local-name()"/></xsl:otherwise>
			</xsl:choose>
		</xsl:variable>
		<xsl:variable name="def" select="$packets[@name = $packet]"/>
		<xsl:if test="not($def)">
			<xsl:message terminate="yes">No SMLAN packet for action <xsl:value-of select="$packet"/></xsl:message>
		</xsl:if>
		<any>
			<xsl:element name="{$packet}">
				<Header>
					<SourceIP><xsl:value-of select="eg:getOriginatorIPAddress()"/></SourceIP>
					<DestinationIP><xsl:value-of select="eg:encodeIpAddress(eg:translateMarvelId(string($dest/@marvelId)))"/></DestinationIP>
					<Identifier><xsl:value-of select="eg:nextIdentifier()"/></Identifier>
					<CommandCode><xsl:value-of select="eg:setupCmdCode(string($def/@S:packetCode))"/></CommandCode>
					<Status>0000</Status>
				</Header>
				<xsl:choose>
					<xsl:when test="$packet = 'GetBackplane'">
						<Rack><xsl:value-of select="substring-before(substring-after($handle, 'Rack'), 'RackBox')"/></Rack>
						<Box><xsl:value-of select="substring-before(substring-after($handle, 'RackBox'), 'Box')"/></Box>
					</xsl:when>
					<xsl:when test="$def/@type = 'S:entityRequest'">
						<EntityHandle><xsl:value-of select="$handle"/></EntityHandle>
					</xsl:when>
					<xsl:when test="$def/@type = 'S:boxRequest'">
						<Rack><xsl:value-of select="$dest/@rackNumber"/></Rack>
						<Box><xsl:value-of select="$dest/@boxNumber"/></Box>
					</xsl:when>
					<xsl:when test="$def/@type = 'S:slotRequest'">
						<Rack><xsl:call-template name="number-or-all"><xsl:with-param name="n" select="$dest/@rackNumber"/></xsl:call-template></Rack>
						<Box><xsl:call-template name="number-or-all"><xsl:with-param name="n" select="$dest/@boxNumber"/></xsl:call-template></Box>
						<Slot><xsl:call-template name="number-or-all"><xsl:with-param name="n" select="$dest/@moduleNumber | $dest/@ioRiserNumber"/></xsl:call-template></Slot>
					</xsl:when>
					<!-- GetLogEntries: the counter first, then the entry whose number the library sets as entity handle -->
					<xsl:when test="$def/@type = 'S:logRequest'">
						<Rack><xsl:value-of select="$dest/@rackNumber"/></Rack>
						<Box><xsl:value-of select="$dest/@boxNumber"/></Box>
						<xsl:choose>
							<xsl:when test="eg:getState('counterState')"><Counter>1</Counter><EntryNumber>0</EntryNumber></xsl:when>
							<xsl:otherwise><Counter>0</Counter><EntryNumber><xsl:value-of select="eg:getEntityHandle()"/></EntryNumber></xsl:otherwise>
						</xsl:choose>
					</xsl:when>
					<xsl:when test="$def/@type = 'S:subscriptionRequest'">
						<SID><xsl:value-of select="log:Input/log:SID/@value"/></SID>
					</xsl:when>
					<!-- commands: the fields of the packet's type (see SMLANProtocol.xsd) -->
					<xsl:otherwise>
						<xsl:apply-templates mode="command-field" select="document('urn:schemas-amsd-com:mpmu:smlan:protocol')/X:schema
								/X:complexType[@name = substring-after($def/@type, 'S:')]/X:sequence/X:element[@name != 'Header']">
							<xsl:with-param name="action" select="."/>
						</xsl:apply-templates>
					</xsl:otherwise>
				</xsl:choose>
			</xsl:element>
		</any>
	</xsl:template>

	<!-- a command field: from the destination, a Ref parameter or the parameter of the same name -->
	<xsl:template match="X:element" mode="command-field">
		<xsl:param name="action"/>
		<xsl:variable name="dest" select="$action/log:Input/log:Destination/*"/>
		<xsl:variable name="end" select="$action/log:Input/log:IORiserEnd/*"/>
		<xsl:variable name="cpu" select="$action/log:Input/log:CurrentlyAssignedTo/*"/>
		<xsl:variable name="value" select="$action/log:Input/*[local-name() = current()/@name]/@value"/>
		<xsl:choose>
			<xsl:when test="@S:counter">
				<xsl:for-each select="$action/log:Input/*[local-name() = current()/@name]/*">
					<xsl:element name="{local-name(..)}"><X><xsl:value-of select="@x"/></X><Y><xsl:value-of select="@y"/></Y></xsl:element>
				</xsl:for-each>
			</xsl:when>
			<xsl:otherwise>
				<xsl:variable name="key" select="$dest/@rackNumber[current()/@name = 'Rack'] | $dest/@boxNumber[current()/@name = 'Box']
						| ($dest/@moduleNumber | $dest/@ioRiserNumber)[current()/@name = 'Slot']
						| $dest/@hardPartitionNumber[current()/@name = 'HardPartitionNumber']
						| $dest/@subPartitionNumber[current()/@name = 'SubPartitionNumber']
						| $end/@rackNumber[current()/@name = 'EndRack'] | $end/@boxNumber[current()/@name = 'EndBox']
						| $end/@ioRiserNumber[current()/@name = 'EndSlot']
						| $cpu/@rackNumber[current()/@name = 'AssignedRack'] | $cpu/@boxNumber[current()/@name = 'AssignedBox']
						| $cpu/@moduleNumber[current()/@name = 'AssignedModule'] | $cpu/@cpuNumber[current()/@name = 'AssignedCPU']"/>
				<xsl:element name="{@name}">
					<xsl:choose>
						<xsl:when test="$key"><xsl:value-of select="$key"/></xsl:when>
						<xsl:when test="contains(' Rack Box Slot HardPartitionNumber SubPartitionNumber EndRack EndBox EndSlot AssignedRack AssignedBox AssignedModule AssignedCPU ',
								concat(' ', @name, ' '))">255</xsl:when>
						<xsl:when test="@name = 'LogicalCPUCount'"><xsl:value-of select="count($action/log:Input/log:LogicalCPUs/*)"/></xsl:when>
						<xsl:when test="@type = 'S:ipAddress' and $value != ''"><xsl:value-of select="eg:encodeIpAddress(string($value))"/></xsl:when>
						<xsl:when test="@type = 'S:ipAddress'">00000000</xsl:when>
						<xsl:when test="$value != ''"><xsl:value-of select="$value"/></xsl:when>
						<xsl:when test="@type = 'S:text' or @type = 'S:name'">-</xsl:when>
						<xsl:otherwise>0</xsl:otherwise>
					</xsl:choose>
				</xsl:element>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:template>

	<xsl:template name="number-or-all">
		<xsl:param name="n"/>
		<xsl:choose>
			<xsl:when test="$n"><xsl:value-of select="$n"/></xsl:when>
			<xsl:otherwise>255</xsl:otherwise>
		</xsl:choose>
	</xsl:template>

	<!-- ===================== 2. Responses ===================== -->

	<xsl:template name="result">
		<Result xmlns="http://schemas.amsd.com/mpmu/smlan/logical" error="0" desc="{$defines/DataType[@id='e0']/Define[@number='0']/@text}"/>
	</xsl:template>

	<!-- text of a field value from M-Defines, the number itself if none -->
	<xsl:template name="define">
		<xsl:param name="type"/>
		<xsl:param name="n"/>
		<xsl:variable name="text" select="$defines/DataType[@id=$type]/Define[@number=string($n)]/@text"/>
		<xsl:choose>
			<xsl:when test="$text"><xsl:value-of select="$text"/></xsl:when>
			<xsl:otherwise><xsl:value-of select="$n"/></xsl:otherwise>
		</xsl:choose>
	</xsl:template>

	<xsl:template name="destination">
		<xsl:copy-of select="document('urn:xmls-amsd-com:mpmu:smlan:logical')/*/log:Input/log:Destination/*/@*[local-name()='rackNumber' or local-name()='boxNumber']"/>
	</xsl:template>

	<!-- GetTopology: one GetTopologyResponse per entity -->
	<xsl:template match="/GetSystemTopologyAllResponse">
		<xsl:variable name="entries" select="GetTopologyResponse"/>
		<xsl:variable name="is2P" select="@system = '2P'"/>
		<response>
			<Marvel xmlns="http://schemas.amsd.com/mpmu/marvel/general">
				<Racks>
					<xsl:for-each select="$entries[not(Rack = preceding-sibling::GetTopologyResponse/Rack)]">
						<xsl:sort select="Rack" data-type="number"/>
						<xsl:variable name="r" select="Rack"/>
						<Rack rackNumber="{$r}">
							<xsl:for-each select="$entries[Rack = $r and (ComponentType = 3 or ComponentType = 4 or ComponentType = 5)]">
								<xsl:sort select="Box" data-type="number"/>
								<xsl:variable name="b" select="Box"/>
								<xsl:variable name="name">
									<xsl:choose>
										<xsl:when test="ComponentType = 3 and $is2P">ComboBox</xsl:when>
										<xsl:otherwise>
											<xsl:call-template name="define">
												<xsl:with-param name="type">ComponentType</xsl:with-param>
												<xsl:with-param name="n" select="ComponentType"/>
											</xsl:call-template>
										</xsl:otherwise>
									</xsl:choose>
								</xsl:variable>
								<xsl:element name="{$name}">
									<xsl:attribute name="rackNumber"><xsl:value-of select="$r"/></xsl:attribute>
									<xsl:attribute name="boxNumber"><xsl:value-of select="$b"/></xsl:attribute>
									<xsl:for-each select="$entries[Rack = $r and Box = $b and ComponentType = 6]">
										<xsl:sort select="Slot" data-type="number"/>
										<DualCPUModule rackNumber="{$r}" boxNumber="{$b}" moduleNumber="{Slot}"/>
									</xsl:for-each>
									<xsl:for-each select="$entries[Rack = $r and Box = $b and ComponentType = 7]">
										<xsl:sort select="Slot" data-type="number"/>
										<IORiser rackNumber="{$r}" boxNumber="{$b}" ioRiserNumber="{Slot}"/>
									</xsl:for-each>
								</xsl:element>
							</xsl:for-each>
						</Rack>
					</xsl:for-each>
				</Racks>
			</Marvel>
			<xsl:call-template name="result"/>
		</response>
	</xsl:template>

	<xsl:template match="/GetIPConnectionsResponse">
		<response>
			<IPConnections xmlns="http://schemas.amsd.com/mpmu/marvel/general">
				<xsl:for-each select="Cable">
					<IPCable firstPortDirection="{FirstPortDirection}" secondPortDirection="{SecondPortDirection}">
						<FirstEnd rackNumber="{FirstRack}" boxNumber="{FirstBox}"/>
						<SecondEnd rackNumber="{SecondRack}" boxNumber="{SecondBox}"/>
					</IPCable>
				</xsl:for-each>
			</IPConnections>
			<xsl:call-template name="result"/>
		</response>
	</xsl:template>

	<xsl:template match="/GetPartitioningResponse">
		<xsl:variable name="subs" select="SubPartition"/>
		<response>
			<Partitions xmlns="http://schemas.amsd.com/mpmu/marvel/general">
				<xsl:for-each select="HardPartition">
					<xsl:variable name="h" select="HardPartitionNumber"/>
					<HardPartition hardPartitionNumber="{$h}" name="{Name}" maximumCPUs="{MaximumCPUs}"
							subPartitionType="{SubPartitionType}" striping="{Striping}">
						<xsl:attribute name="state">
							<xsl:call-template name="define">
								<xsl:with-param name="type">HardPartitionState</xsl:with-param>
								<xsl:with-param name="n" select="State"/>
							</xsl:call-template>
						</xsl:attribute>
						<xsl:for-each select="$subs[HardPartitionNumber = $h]">
							<SubPartition hardPartitionNumber="{$h}" subPartitionNumber="{SubPartitionNumber}" name="{Name}">
								<xsl:attribute name="state">
									<xsl:call-template name="define">
										<xsl:with-param name="type">SubPartitionState</xsl:with-param>
										<xsl:with-param name="n" select="State"/>
									</xsl:call-template>
								</xsl:attribute>
							</SubPartition>
						</xsl:for-each>
					</HardPartition>
				</xsl:for-each>
			</Partitions>
			<xsl:call-template name="result"/>
		</response>
	</xsl:template>

	<xsl:template match="/GetPMUAgentAddressResponse">
		<response>
			<PMUAgentAddress xmlns="http://schemas.amsd.com/mpmu/marvel/general" address="{eg:decodeHexIpAddress(string(AgentAddress))}" port="{AgentPort}"/>
			<xsl:call-template name="result"/>
		</response>
	</xsl:template>

	<xsl:template match="/GetAlertSupportResponse">
		<response>
			<AlertSupport xmlns="http://schemas.amsd.com/mpmu/marvel/general" value="{AlertSupport != 0}"/>
			<xsl:call-template name="result"/>
		</response>
	</xsl:template>

	<xsl:template match="/GetSystemBoxConfigurationResponse | /GetComboBoxConfigurationResponse">
		<response>
			<xsl:element name="{substring-before(substring-after(local-name(), 'Get'), 'Response')}" namespace="http://schemas.amsd.com/mpmu/marvel/general">
				<xsl:attribute name="serialNumber"><xsl:value-of select="SerialNumber"/></xsl:attribute>
				<xsl:attribute name="partNumber"><xsl:value-of select="PartNumber"/></xsl:attribute>
				<xsl:attribute name="moduleSlots"><xsl:value-of select="ModuleSlots"/></xsl:attribute>
				<xsl:attribute name="memorySize"><xsl:value-of select="MemorySize"/></xsl:attribute>
			</xsl:element>
			<xsl:call-template name="result"/>
		</response>
	</xsl:template>

	<xsl:template match="/GetIOBoxConfigurationResponse">
		<response>
			<IOBoxConfiguration xmlns="http://schemas.amsd.com/mpmu/marvel/general" serialNumber="{SerialNumber}" partNumber="{PartNumber}"
					ioRiserSlots="{IORiserSlots}" pciSlots="{PCISlots}"/>
			<xsl:call-template name="result"/>
		</response>
	</xsl:template>

	<!-- SystemPowerSupplies (SystemPowerSupply keyed as PS-m-r-b-n), SystemPowerInterfaces, InternalPowerSupplies -->
	<xsl:template match="/GetSystemPowerSuppliesResponse | /GetSystemPowerInterfacesResponse | /GetInternalPowerSuppliesResponse">
		<xsl:variable name="container" select="substring-before(substring-after(local-name(), 'Get'), 'Response')"/>
		<xsl:variable name="item">
			<xsl:choose>
				<xsl:when test="$container = 'SystemPowerSupplies'">SystemPowerSupply</xsl:when>
				<xsl:when test="$container = 'SystemPowerInterfaces'">SystemPowerInterface</xsl:when>
				<xsl:otherwise>InternalPowerSupply</xsl:otherwise>
			</xsl:choose>
		</xsl:variable>
		<response>
			<xsl:element name="{$container}" namespace="http://schemas.amsd.com/mpmu/marvel/general">
				<xsl:for-each select="Unit">
					<xsl:element name="{$item}" namespace="http://schemas.amsd.com/mpmu/marvel/general">
						<xsl:choose>
							<xsl:when test="$item = 'SystemPowerSupply'">
								<xsl:call-template name="destination"/>
								<xsl:attribute name="systemPowerSupplyNumber"><xsl:value-of select="Number"/></xsl:attribute>
							</xsl:when>
							<xsl:otherwise>
								<xsl:attribute name="number"><xsl:value-of select="Number"/></xsl:attribute>
							</xsl:otherwise>
						</xsl:choose>
						<xsl:attribute name="state">
							<xsl:call-template name="define">
								<xsl:with-param name="type">PowerState</xsl:with-param>
								<xsl:with-param name="n" select="State"/>
							</xsl:call-template>
						</xsl:attribute>
						<xsl:attribute name="watts"><xsl:value-of select="Watts"/></xsl:attribute>
					</xsl:element>
				</xsl:for-each>
			</xsl:element>
			<xsl:call-template name="result"/>
		</response>
	</xsl:template>

	<xsl:template match="/GetFrequencyResponse">
		<response>
			<Frequency xmlns="http://schemas.amsd.com/mpmu/marvel/general" frequency="{Frequency}" busFrequency="{BusFrequency}"/>
			<xsl:call-template name="result"/>
		</response>
	</xsl:template>

	<xsl:template match="/GetEnvironmentResponse">
		<response>
			<Environment xmlns="http://schemas.amsd.com/mpmu/marvel/general" temperature="{Temperature}" fanSpeed="{FanSpeed}"
					voltageCore="{VoltageCore}" voltage12="{Voltage12}"/>
			<xsl:call-template name="result"/>
		</response>
	</xsl:template>

	<xsl:template match="/GetAttentionIndicatorsResponse">
		<response>
			<AttentionIndicators xmlns="http://schemas.amsd.com/mpmu/marvel/general">
				<xsl:attribute name="attentionIndicator">
					<xsl:call-template name="define">
						<xsl:with-param name="type">IndicatorState</xsl:with-param>
						<xsl:with-param name="n" select="AttentionIndicator"/>
					</xsl:call-template>
				</xsl:attribute>
				<xsl:attribute name="ipCableLED">
					<xsl:call-template name="define">
						<xsl:with-param name="type">IndicatorState</xsl:with-param>
						<xsl:with-param name="n" select="IPCableLED"/>
					</xsl:call-template>
				</xsl:attribute>
				<xsl:attribute name="ioCableLED">
					<xsl:call-template name="define">
						<xsl:with-param name="type">IndicatorState</xsl:with-param>
						<xsl:with-param name="n" select="IOCableLED"/>
					</xsl:call-template>
				</xsl:attribute>
			</AttentionIndicators>
			<xsl:call-template name="result"/>
		</response>
	</xsl:template>

	<xsl:template match="/GetIntrusionsResponse">
		<response>
			<Intrusions xmlns="http://schemas.amsd.com/mpmu/marvel/general" intrusion="{Intrusion != 0}"/>
			<xsl:call-template name="result"/>
		</response>
	</xsl:template>

	<xsl:template match="/GetCablingResponse">
		<response>
			<Cabling xmlns="http://schemas.amsd.com/mpmu/marvel/general">
				<xsl:for-each select="Cable">
					<Cable firstRackNumber="{FirstRack}" firstBoxNumber="{FirstBox}" firstPort="{FirstPort}"
							secondRackNumber="{SecondRack}" secondBoxNumber="{SecondBox}" secondPort="{SecondPort}">
						<xsl:attribute name="type">
							<xsl:call-template name="define">
								<xsl:with-param name="type">CableType</xsl:with-param>
								<xsl:with-param name="n" select="Type"/>
							</xsl:call-template>
						</xsl:attribute>
					</Cable>
				</xsl:for-each>
			</Cabling>
			<xsl:call-template name="result"/>
		</response>
	</xsl:template>

	<xsl:template match="/GetSwitchResponse">
		<response>
			<Switch xmlns="http://schemas.amsd.com/mpmu/marvel/general">
				<xsl:attribute name="position">
					<xsl:call-template name="define">
						<xsl:with-param name="type">SwitchPosition</xsl:with-param>
						<xsl:with-param name="n" select="Position"/>
					</xsl:call-template>
				</xsl:attribute>
			</Switch>
			<xsl:call-template name="result"/>
		</response>
	</xsl:template>

	<!-- AlertsOn (also sent for AlertsOnError) and AlertsRenew: the SubscriptionId ServerAction reads -->
	<xsl:template match="/AlertsOnResponse | /AlertsRenewResponse">
		<response>
			<SubscriptionId xmlns="http://schemas.amsd.com/mpmu/marvel/general" value="{SID}"/>
			<xsl:call-template name="result"/>
		</response>
	</xsl:template>

	<!-- Inventory: PCI slots of an IO riser or box, firmware modules of a box or module, FRUs -->
	<xsl:template match="/GetPCISlotInfoResponse">
		<response>
			<PCISlotInfo xmlns="http://schemas.amsd.com/mpmu/marvel/general">
				<xsl:for-each select="PCISlot">
					<PCISlot ioRiserNumber="{IORiser}" pciSlotNumber="{Number}" occupied="{Occupied != 0}" speed="{Speed}" card="{Card}">
						<xsl:call-template name="destination"/>
					</PCISlot>
				</xsl:for-each>
			</PCISlotInfo>
			<xsl:call-template name="result"/>
		</response>
	</xsl:template>

	<!-- SystemBoxFirmwareModule, IOBoxFirmwareModule, ComboBoxFirmwareModule, DualCPUModuleFirmwareModule -->
	<xsl:template match="/GetFirmwareVersionsResponse">
		<xsl:variable name="dest" select="document('urn:xmls-amsd-com:mpmu:smlan:logical')/*/log:Input/log:Destination/*"/>
		<xsl:variable name="item" select="concat(substring-before(local-name($dest), 'Ref'), 'FirmwareModule')"/>
		<response>
			<FirmwareVersions xmlns="http://schemas.amsd.com/mpmu/marvel/general">
				<xsl:for-each select="FirmwareModule">
					<xsl:element name="{$item}" namespace="http://schemas.amsd.com/mpmu/marvel/general">
						<xsl:copy-of select="$dest/@*[local-name()='rackNumber' or local-name()='boxNumber' or local-name()='moduleNumber']"/>
						<xsl:attribute name="module"><xsl:value-of select="Number"/></xsl:attribute>
						<xsl:attribute name="version"><xsl:value-of select="Version"/></xsl:attribute>
					</xsl:element>
				</xsl:for-each>
			</FirmwareVersions>
			<xsl:call-template name="result"/>
		</response>
	</xsl:template>

	<xsl:template match="/GetFRUsResponse">
		<response>
			<FRUs xmlns="http://schemas.amsd.com/mpmu/marvel/general">
				<xsl:for-each select="FRU">
					<FRU rackNumber="{Rack}" boxNumber="{Box}" slot="{Slot}" serialNumber="{SerialNumber}" partNumber="{PartNumber}">
						<xsl:attribute name="type">
							<xsl:call-template name="define">
								<xsl:with-param name="type">ComponentType</xsl:with-param>
								<xsl:with-param name="n" select="Type"/>
							</xsl:call-template>
						</xsl:attribute>
					</FRU>
				</xsl:for-each>
			</FRUs>
			<xsl:call-template name="result"/>
		</response>
	</xsl:template>

	<!-- GetLogEntries: the entries read (GetLogEntriesResponse children, oldest first), the last one's number
	     and time as the box's new checkpoint; none if the log is empty or has nothing new -->
	<xsl:template match="/GetLogEntriesResponse">
		<xsl:variable name="last" select="GetLogEntriesResponse[last()]"/>
		<response>
			<LogEntries xmlns="http://schemas.amsd.com/mpmu/marvel/general">
				<xsl:copy-of select="@*"/>
				<xsl:if test="$last">
					<xsl:attribute name="lastEntryNumber"><xsl:value-of select="$last/EntryNumber"/></xsl:attribute>
					<xsl:attribute name="lastTimeStamp"><xsl:apply-templates select="$last" mode="timeStamp"/></xsl:attribute>
				</xsl:if>
				<xsl:for-each select="GetLogEntriesResponse">
					<LogEntry entryNumber="{EntryNumber}" severity="{Severity}" eventCode="{EventCode}" text="{Text}">
						<xsl:call-template name="destination"/>
						<xsl:attribute name="timeStamp"><xsl:apply-templates select="." mode="timeStamp"/></xsl:attribute>
					</LogEntry>
				</xsl:for-each>
			</LogEntries>
			<xsl:call-template name="result"/>
		</response>
	</xsl:template>

	<!-- 20YY-MM-DDThh:mm:ss, as ErrorLogEntriesCommand compares it -->
	<xsl:template match="*" mode="timeStamp">
		<xsl:value-of select="concat('20', format-number(Year, '00'), '-', format-number(Month, '00'), '-', format-number(Day, '00'),
				'T', format-number(Hours, '00'), ':', format-number(Minutes, '00'), ':', format-number(Seconds, '00'))"/>
	</xsl:template>

	<!-- SaveCDL: the chunks went to the CDL file -->
	<xsl:template match="/GetCDLResponse">
		<response>
			<xsl:call-template name="result"/>
		</response>
	</xsl:template>

	<!-- a command's response: the header alone -->
	<xsl:template match="/*[Header and count(*) = 1]">
		<response>
			<xsl:call-template name="result"/>
		</response>
	</xsl:template>

	<!-- a packet this stylesheet does not know -->
	<xsl:template match="/*" priority="-1">
		<xsl:message terminate="yes">SMLANProtocol.xslt: unknown document <xsl:value-of select="local-name()"/></xsl:message>
	</xsl:template>

	<!-- ===================== 3. Alerts ===================== -->

	<xsl:template match="/Alert">
		<xsl:variable name="def" select="document('urn:xmls-amsd-com:mpmu:smlan:alerts')/Alerts/Alert[@number = current()/AlertType]"/>
		<Alert xmlns="http://schemas.amsd.com/mpmu/marvel/general" timeStamp="{@timeStamp}" uniqueTag="{@uniqueTag}" severity="{Severity}">
			<xsl:attribute name="type">
				<xsl:choose>
					<xsl:when test="$def"><xsl:value-of select="$def/@type"/></xsl:when>
					<xsl:otherwise>Alert<xsl:value-of select="AlertType"/></xsl:otherwise>
				</xsl:choose>
			</xsl:attribute>
			<xsl:attribute name="text"><xsl:value-of select="$def/@text"/></xsl:attribute>
			<Source marvelId="{@marvelId}">
				<xsl:if test="Rack != 255"><xsl:attribute name="rackNumber"><xsl:value-of select="Rack"/></xsl:attribute></xsl:if>
				<xsl:if test="Box != 255"><xsl:attribute name="boxNumber"><xsl:value-of select="Box"/></xsl:attribute></xsl:if>
				<xsl:if test="Slot != 255"><xsl:attribute name="slot"><xsl:value-of select="Slot"/></xsl:attribute></xsl:if>
			</Source>
		</Alert>
	</xsl:template>

</xsl:stylesheet>
