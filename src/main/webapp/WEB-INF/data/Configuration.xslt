<?xml version="1.0" encoding="UTF-8"?>
<!--
  Marvel descriptions. Four uses (ConfigurationManager, Storage):
  - on cfg:MarvelConfigurations: the descriptions, one gen:Marvel per MarvelConfiguration, carrying its
    attributes and the name of its template (urn:amsd.com:mpmu:server:templates);
  - isExtractConfiguration="true" on the descriptions: the configurations MergeConfiguration.xslt reads,
    each Marvel with its logical configuration (urn:amsd.com:mpmu:server:logicalConfiguration);
  - on an offline Marvel file: its root Marvel, without children, typed "offline";
  - param id on the Marvel list: the Marvel with that id.
-->
<xsl:stylesheet version="1.0"
		xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
		xmlns:cfg="http://schemas.amsd.com/mpmu/marvel/configuration"
		xmlns:gen="http://schemas.amsd.com/mpmu/marvel/general"
		exclude-result-prefixes="cfg">

	<xsl:param name="id"/>
	<xsl:param name="isExtractConfiguration"/>

	<xsl:template match="/">
		<xsl:choose>
			<xsl:when test="$id != ''">
				<xsl:copy-of select="/*/*[@id = $id]"/>
			</xsl:when>
			<xsl:when test="$isExtractConfiguration = 'true'">
				<gen:Marvels>
					<xsl:for-each select="/*/gen:Marvel">
						<xsl:copy>
							<xsl:copy-of select="@*"/>
							<xsl:copy-of select="document('urn:amsd.com:mpmu:server:logicalConfiguration')/*/*[@id = current()/@id]/*"/>
						</xsl:copy>
					</xsl:for-each>
				</gen:Marvels>
			</xsl:when>
			<xsl:when test="cfg:MarvelConfigurations">
				<gen:Marvels>
					<xsl:for-each select="/*/cfg:MarvelConfiguration">
						<gen:Marvel>
							<xsl:copy-of select="@*"/>
							<xsl:for-each select="document('urn:amsd.com:mpmu:server:templates')/*/*[@id = current()/@templateRef]">
								<xsl:attribute name="templateName"><xsl:value-of select="@name"/></xsl:attribute>
							</xsl:for-each>
						</gen:Marvel>
					</xsl:for-each>
				</gen:Marvels>
			</xsl:when>
			<xsl:otherwise>
				<gen:Marvel type="offline">
					<xsl:copy-of select="/*/@*"/>
				</gen:Marvel>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:template>

</xsl:stylesheet>
