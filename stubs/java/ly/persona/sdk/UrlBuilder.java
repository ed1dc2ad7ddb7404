// Stand-in for the Persona.ly SDK's UrlBuilder: the host's base + path + query.
package ly.persona.sdk;

import ly.persona.sdk.model.UrlMap;

final class UrlBuilder {
    private final String base;
    private final UrlMap<String, Object> params = new UrlMap<>();

    UrlBuilder(Host host, String path) { base = host.base() + path; }

    void addParams(UrlMap<String, Object> map) { params.putAll(map); }

    String build() { return base + params.toQueryParams(); }
}
