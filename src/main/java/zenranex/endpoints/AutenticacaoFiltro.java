/*
 * Gates every request before it reaches a controller. The root path and GET requests whose URI
 * begins with /apps/maps/mapa pass straight through. Anything else passes only when an existing
 * session holds the fazendaIdAutorizada attribute, which the map-opening handler sets after
 * validating a token; otherwise the response is a 401.
 */
package zenranex.endpoints;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

import org.springframework.stereotype.Component;

@Component
public class AutenticacaoFiltro implements Filter {

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
            throws IOException, ServletException {

        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;

        String path = request.getRequestURI();

        // Permitir acesso à página inicial e às rotas GET /apps/maps/mapa
        if (path.equals("/") || (path.startsWith("/apps/maps/mapa") && request.getMethod().equals("GET"))) {
            chain.doFilter(req, res);
            return;
        }

        // Restante exige sessão válida
        HttpSession sessao = request.getSession(false);
        // getSession(false) never creates a session, so a caller that has not opened the map first
        // has none and is refused.
        if (sessao != null && sessao.getAttribute("fazendaIdAutorizada") != null) {
            chain.doFilter(req, res);
        } else {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Acesso negado.");
        }
    }
}
