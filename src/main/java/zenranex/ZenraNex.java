package zenranex;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication  // Classe principal da aplicação Spring Boot
public class ZenraNex {
	public static void main(String[] args) {
       // Boots Spring; component scanning from this package also registers AutenticacaoFiltro.
       SpringApplication.run(ZenraNex.class, args);
	 }
}
