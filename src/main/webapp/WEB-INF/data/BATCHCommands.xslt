<?xml version="1.0" encoding="UTF-8"?>
<!--
  Splits a logical action into sub-commands and joins their responses (smlanlib ActionWaiterService,
  ResponseAdapter).
  - On an action document: no output sends the action as one command; a root whose children are whole
    actions (each with its own Input/Destination) sends those as sub-commands. No action is split yet.
  - On <Action>Response (no namespace; its children are what each sub-command's SMLANProtocol.xslt
    output held but the Result; the action at urn:xmls-amsd-com:mpmu:smlan:logical): the root of the
    output is appended to the action, the library adds the Result.
-->
<xsl:stylesheet version="1.0"
		xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
		xmlns:log="http://schemas.amsd.com/mpmu/smlan/logical"
		exclude-result-prefixes="log">

	<xsl:output method="xml" indent="no"/>
	<xsl:strip-space elements="*"/>

	<!-- actions: single commands -->
	<xsl:template match="/log:*"/>

	<!-- joined responses: the first sub-response's element, holding the children of all of them -->
	<xsl:template match="/*[not(self::log:*)]">
		<xsl:for-each select="*[1]">
			<xsl:copy>
				<xsl:copy-of select="@*"/>
				<xsl:copy-of select="../*/node()"/>
			</xsl:copy>
		</xsl:for-each>
	</xsl:template>

</xsl:stylesheet>
