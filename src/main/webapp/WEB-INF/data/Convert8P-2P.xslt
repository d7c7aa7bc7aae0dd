<?xml version="1.0" encoding="UTF-8"?>
<!--
  A batch of alerts of one Marvel (ServerAlert: root Events holding the Alert elements SMLANProtocol.xslt
  made) before EventsReaction.xslt reads it; param platformType is the Marvel's ("8P System", "2P System").
  An alert names its component by rack, box and slot numbers alone, which mean the same on both
  platforms (a 2P ComboBox is found by the same numbers as an 8P SystemBox), so the batch is copied as
  it is.
-->
<xsl:stylesheet version="1.0"
		xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

	<xsl:param name="platformType"/>

	<xsl:template match="@*|node()">
		<xsl:copy>
			<xsl:apply-templates select="@*|node()"/>
		</xsl:copy>
	</xsl:template>

</xsl:stylesheet>
