/*
 * Runs each server service as the parent class does and also records each serializable response
 * per service in a ".simulador" file. The map is rewritten in full after every response, so the
 * file always holds the latest response of each service seen so far.
 */
package dalbetor.client.interaction;

import java.io.Serializable;
import java.util.LinkedHashMap;

import lib.comm.structure.VeSCommService;
import lib.file.VBIFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import dalbetor.client.active.ActiveDataIntegration;

/**
 * Comunicacao com o servidor que, alem de executar cada servico, grava as respostas recebidas num arquivo
 * (&lt;aplicacao&gt;.simulador): por servico, a ultima resposta, para um simulador responder no lugar do servidor.
 */
public class VSPagueClientToServerGenerateSimulatorFile extends DalbeTorClientToServer {

	private static final Logger LOGGER = LoggerFactory.getLogger(VSPagueClientToServerGenerateSimulatorFile.class);

	/**
	 * Holds one entry per service, in first-seen order; a later response for the same service
	 * replaces the earlier one.
	 */
	private final LinkedHashMap<VeSCommService, Serializable> io_respostas = new LinkedHashMap<>();

	public VSPagueClientToServerGenerateSimulatorFile(ActiveDataIntegration activeDataIntegration, String as_identifier, String[] as_xml) {
		super(activeDataIntegration, as_identifier, as_xml);
	}

	@Override
	protected Object SendReceive(VeSCommService veSCommService, Serializable objectSend, int timeoutService) throws Exception {
		// If the call throws, the exception propagates and nothing is recorded.
		final Object lo_resposta = super.SendReceive(veSCommService, objectSend, timeoutService);
		// A null response fails instanceof, so it is returned without being recorded.
		if (lo_resposta instanceof Serializable) {
			// The lock keeps concurrent calls from changing the map while another call is writing
			// it to the file.
			synchronized (io_respostas) {
				io_respostas.put(veSCommService, (Serializable) lo_resposta);
				final String ls_arquivo = ManagerGet().io_client.NomeArquivoCriar() + ".simulador";
				try {
					VBIFile.ObjectToFile(ls_arquivo, io_respostas, false);
				} catch (VBIFile.VBIFileException ex) {
					// A write failure is only logged; the caller still gets the response.
					LOGGER.warn("nao foi possivel gravar o arquivo do simulador {}", ls_arquivo, ex);
				}
			}
		}
		return lo_resposta;
	}
}
