<?xml version="1.0" encoding="UTF-8"?>
<!--
  Runs on GetPartitioning and the box configurations with the Marvels tree at
  urn:amsd.com:mpmu:server:storage. The responses already hold the ids both sides are known by, so the
  action is copied unchanged.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

	<xsl:template match="@*|node()">
		<xsl:copy>
			<xsl:apply-templates select="@*|node()"/>
		</xsl:copy>
	</xsl:template>

</xsl:stylesheet>
