/*
 * Answers GET /hello with a fixed greeting string as the response body.
 */
package zenranex.endpoints;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class GISController {

	@GetMapping("/hello")
    public String hello() {
        return "Hello, Spring Boot!";
    }
}
