/*
 * Sends a UAE ID card read to the backend. A caller builds ReadParams from a token and eight files
 * and passes it to run. run puts the token in the Authorization header and passes the files, in
 * constructor order, to the repository's network manager. The only state is the repository field;
 * ReadParams is a plain value holder with field-wise equality.
 */
package io.talbevo.sdk.reader.uae.id.domain.interactors;

import java.util.Objects;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;

import io.talbevo.sdk.core.domain.base.UseCase;
import io.talbevo.sdk.core.domain.model.MultipartFile;
import io.talbevo.sdk.reader.uae.id.data.UaeIdRepository;

/**
 * Uploads the eight ID data files as one multipart request and maps the reply to Unit.
 */
public final class UaeIdReadInteractor extends UseCase<Unit, UaeIdReadInteractor.ReadParams> {
    /**
     * Only its networkManager field is used, and run reads it again on each call.
     */
    public final UaeIdRepository readerRepository;

    public UaeIdReadInteractor(UaeIdRepository readerRepository) {
        this.readerRepository = readerRepository;
    }

    @Override
    public Object run(ReadParams params, Continuation continuation) {
        // run returns exactly what makeMultipartRequest returns, with the continuation passed
        // through unchanged. The token goes into the header as given, with no prefix added here,
        // and the null argument sits between the header map and the file list.
        return readerRepository.networkManager.makeMultipartRequest(
                "api/v1/read/uae/id",
                MapsKt.mapOf(
                        TuplesKt.to("Authorization", params.token)
                ),
                null,
                CollectionsKt.listOf(new MultipartFile[]{
                        params.idnCnFile,
                        params.modifiableDataFile,
                        params.nonModifiableDataFile,
                        params.homeAddressFile,
                        params.workAddressFile,
                        params.photographyFile,
                        params.rootCertificateFile,
                        params.signatureImageFile
                }),
                Unit.class,
                continuation
        );
    }

    /**
     * The fields are public and not final, so run sends whatever values they hold when it is
     * called.
     */
    public static final class ReadParams {
        public MultipartFile idnCnFile;
        public MultipartFile modifiableDataFile;
        public MultipartFile nonModifiableDataFile;
        public MultipartFile homeAddressFile;
        public MultipartFile workAddressFile;
        public MultipartFile photographyFile;
        public MultipartFile rootCertificateFile;
        public MultipartFile signatureImageFile;
        public String token;

        /**
         * Token comes first, then the files in the same order run sends them.
         */
        public ReadParams(String token, MultipartFile idnCn, MultipartFile modifiableData, MultipartFile nonModifiableData, MultipartFile homeAddress, MultipartFile workAddress, MultipartFile photography, MultipartFile rootCertificate, MultipartFile signatureImage) {
            this.token = token;
            this.idnCnFile = idnCn;
            this.modifiableDataFile = modifiableData;
            this.nonModifiableDataFile = nonModifiableData;
            this.homeAddressFile = homeAddress;
            this.workAddressFile = workAddress;
            this.photographyFile = photography;
            this.rootCertificateFile = rootCertificate;
            this.signatureImageFile = signatureImage;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof ReadParams)) {
                return false;
            }

            ReadParams that = (ReadParams) obj;

            // Objects.equals compares each pair of fields, so two null fields count as equal, and
            // all nine fields must match.
            return Objects.equals(token, that.token) &&
                    Objects.equals(idnCnFile, that.idnCnFile) &&
                    Objects.equals(modifiableDataFile, that.modifiableDataFile) &&
                    Objects.equals(nonModifiableDataFile, that.nonModifiableDataFile) &&
                    Objects.equals(homeAddressFile, that.homeAddressFile) &&
                    Objects.equals(workAddressFile, that.workAddressFile) &&
                    Objects.equals(photographyFile, that.photographyFile) &&
                    Objects.equals(rootCertificateFile, that.rootCertificateFile) &&
                    Objects.equals(signatureImageFile, that.signatureImageFile);
        }

        @Override
        public int hashCode() {
            // The hash starts from token and folds in the files in constructor order, multiplying
            // the running value by 31 before each addition.
            return (((((((token.hashCode() * 31 + idnCnFile.hashCode()) * 31 + modifiableDataFile.hashCode()) * 31
                    + nonModifiableDataFile.hashCode()) * 31 + homeAddressFile.hashCode()) * 31
                    + workAddressFile.hashCode()) * 31 + photographyFile.hashCode()) * 31
                    + rootCertificateFile.hashCode()) * 31 + signatureImageFile.hashCode();
        }

        @Override
        public String toString() {
            // The labels drop the File suffix of the field names, and each field prints through
            // its own toString.
            return "Params(" +
                    "token=" + token +
                    ", idnCn=" + idnCnFile +
                    ", modifiableData=" + modifiableDataFile +
                    ", nonModifiableData=" + nonModifiableDataFile +
                    ", homeAddress=" + homeAddressFile +
                    ", workAddress=" + workAddressFile +
                    ", photography=" + photographyFile +
                    ", rootCertificate=" + rootCertificateFile +
                    ", signatureImage=" + signatureImageFile +
                    ")";
        }
    }
}
