// Android's build steps that Maven lacks (see ../shared/ANDROID-BUILD.md): every AAR's classes.jar
// goes on the class path, aapt links src/main/res with the AARs' resources, generates the
// libraries' R classes, and the committed R.java must agree with what aapt assigned.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile

def target = new File(project.build.directory)
def aars = new File(target, 'aar')
def resDirs = []
def packages = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def out = new File(aars, "${a.artifactId}-${a.version}")
    if (!out.exists()) {
        new ZipFile(a.file).withCloseable { zip ->
            zip.entries().findAll { !it.directory && (it.name in ['classes.jar', 'R.txt', 'AndroidManifest.xml'] || it.name.startsWith('res/')) }.each { e ->
                def f = new File(out, e.name)
                f.parentFile.mkdirs()
                f.bytes = zip.getInputStream(e).bytes
            }
        }
        // aapt v1 reads neither <id name=…/> nor the attr android:lStar (missing from API 29).
        out.eachFileRecurse { f ->
            if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
                def text = f.getText('UTF-8')
                def fixed = text.replaceAll(/<id name=/, '<item type="id" name=').replace('<attr name="android:lStar"/>', '<attr format="float" name="android_lStar"/>').replace('android:lStar', 'android_lStar')
                if (fixed != text) f.setText(fixed, 'UTF-8')
            }
        }
    }
    def jar = new File(out, 'classes.jar')
    if (!jar.exists()) { jar.parentFile.mkdirs(); new java.util.jar.JarOutputStream(new FileOutputStream(jar)).close() }
    a.file = jar
    a.artifactHandler = new DefaultArtifactHandler('jar').tap { addedToClasspath = true; extension = 'jar'; language = 'java' }
    def res = new File(out, 'res')
    def manifest = new File(out, 'AndroidManifest.xml')
    if (res.exists() && res.list().length > 0) {
        resDirs << res
        packages << (manifest.text =~ /package="([^"]+)"/)[0][1]
    }
}

def gen = new File(target, 'generated-sources/r')
gen.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', "${project.basedir}/src/main/AndroidManifest.xml", '-I', project.properties['framework.res'],
           '-S', "${project.basedir}/src/main/res"]
resDirs.each { cmd += ['-S', it.path] }
cmd += ['-F', "${target}/resources.ap_", '--output-text-symbols', target.path, '-J', gen.path,
        '--custom-package', packages[0], '--extra-packages', packages.drop(1).join(':')]
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessErrorStream(err)
proc.inputStream.text
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$err")
project.addCompileSourceRoot(gen.path)

// Every id in the committed R.java must be the one aapt gave.
def linked = [:]
new File(target, 'R.txt').eachLine { l ->
    def p = l.split(' ')
    if (p[0] == 'int') linked["${p[1]}.${p[2]}".toString()] = p[3]
}
def type = null
def wrong = []
new File(project.basedir, 'src/main/java/app/ixbevex/android/R.java').eachLine { l ->
    def t = l =~ /class (\w+) \{/
    if (t.find()) type = t.group(1)
    def v = l =~ /int (\w+) = (0x[0-9a-f]+);/
    if (v.find() && linked["$type.${v.group(1)}".toString()] != v.group(2)) {
        wrong << "R.$type.${v.group(1)} = ${v.group(2)}, aapt gave ${linked["$type.${v.group(1)}".toString()]}"
    }
}
if (wrong) throw new IllegalStateException("R.java disagrees with the linked resources:\n" + wrong.join('\n'))
