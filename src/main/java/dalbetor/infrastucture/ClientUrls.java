/*
 * Base server addresses for each environment, plus the endpoint paths that the HTTP integration
 * appends to a base address by plain string concatenation. Bases therefore end without a slash and
 * paths start with one.
 */
package dalbetor.infrastucture;

public enum ClientUrls {

    PROD("https://prod.vendor.example"),
    DEV("https://dev.vendor.example"),
    QA("https://qa.vendor.example:8080"),
    REGRESSIVO("https://regression.vendor.example:8081"),
    PARTNER("https://partner.vendor.example:8082"),
    /** Porta 8080, ou a da propriedade de sistema vspague.localhost.porta. */
    LOCALHOST("http://127.0.0.1:" + System.getProperty("vspague.localhost.porta", "8080"));

    final String url;

    ClientUrls(String url) {
        this.url = url;
    }

    public enum ApiEndpoint {
        PROCESS("/api/v1/integrations/process"),
        SECURITY_BOOT("/security/boot");

        final String endpoint;

        ApiEndpoint(String endpoint) {
            this.endpoint = endpoint;
        }

        public String endpoint() {
            return endpoint;
        }
    }

    public String url() {
        return url;
    }
}
