/*
 * Checks which interfaces @EnableApiClient registers as Feign clients, and that each client's URL
 * is the proxy plus its app name, read from the client's toString. Listing classes directly
 * registers the @AppName interface, while package and base-class scans pick up the @ApiClient
 * ones. An @ApiClient without a name is skipped in every form.
 */
package io.powerx.starter.api.client;

import io.powerx.common.api.annotation.AppName;
import io.powerx.common.core.annotation.ApiClient;
import io.powerx.starter.api.ApiAutoConfiguration;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.cloud.openfeign.FeignAutoConfiguration;

import static org.assertj.core.api.Assertions.assertThat;

class ApiClientRegistrarTest {
    @AppName("stock")
    public interface StockApi {
    }

    @ApiClient(appName = "price")
    public interface PriceApi {
    }

    @ApiClient("cart")
    public interface CartApi {
    }

    /**
     * Has neither value nor appName, so there is no app name to call.
     */
    @ApiClient
    public interface NamelessApi {
    }

    /**
     * Listed directly: StockApi is registered, NamelessApi is not, and the unlisted PriceApi is
     * absent.
     */
    @EnableApiClient({StockApi.class, NamelessApi.class})
    static class ByValue {
    }

    @EnableApiClient(basePackages = "io.powerx.starter.api.client")
    static class ByPackage {
    }

    @EnableApiClient(basePackageClass = ApiClientRegistrarTest.class)
    static class ByClass {
    }

    /**
     * The base proxy has no trailing slash, and the expected URL still gets one slash before the
     * name.
     */
    final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(FeignAutoConfiguration.class, ApiAutoConfiguration.class))
            .withPropertyValues("spring.application.name=shop", "powerx.api.client.proxy=http://gateway");

    @Test
    void registersTheClientsNamedByEachForm() {
        runner.withUserConfiguration(ByValue.class).run(context -> {
            assertThat(context.getBean(StockApi.class).toString()).contains("name=stock, url=http://gateway/stock)");
            assertThat(context).doesNotHaveBean(NamelessApi.class).doesNotHaveBean(PriceApi.class);
        });
        for (var config : new Class<?>[]{ByPackage.class, ByClass.class}) {
            // With a trailing slash on the proxy, the expected URL has no doubled slash.
            runner.withUserConfiguration(config).withPropertyValues("powerx.api.client.proxy=http://gateway/").run(context -> {
                assertThat(context.getBean(PriceApi.class).toString()).contains("name=price, url=http://gateway/price)");
                assertThat(context.getBean(CartApi.class).toString()).contains("name=cart, url=http://gateway/cart)");
                // The scans skip StockApi, which has only @AppName.
                assertThat(context).doesNotHaveBean(NamelessApi.class).doesNotHaveBean(StockApi.class);
            });
        }
    }

    @Test
    void registersNoneWhenDisabled() {
        // Disabling clients registers none of them, and the context still starts.
        runner.withUserConfiguration(ByValue.class).withPropertyValues("powerx.api.client.enabled=false")
                .run(context -> assertThat(context).hasNotFailed().doesNotHaveBean(StockApi.class));
    }
}
